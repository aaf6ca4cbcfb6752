/*
 * Serves as the listener that mergeAndDelete gives FileDeleteTask when removing an old cache map
 * file, keeping the service and that file's path.
 */
package com.dralerio.dangdutpanturaoffline;

final class DeleteResultCallback
        implements FileDeleteTask.DeleteResultListener
    {
        final AudioCacheService service;
        final String path;

        DeleteResultCallback(AudioCacheService service, String path) {
            super();
            this.service = service;
            this.path = path;
        }

        @Override
        public void onDeleteResult(boolean deleted) {
        }
    }
