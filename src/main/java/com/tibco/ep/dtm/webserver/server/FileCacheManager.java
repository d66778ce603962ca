package com.tibco.ep.dtm.webserver.server;

import com.tibco.ep.dtm.webserver.delegate.WebServerConstants;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Schedules periodic deletion of files in the web service cache directory that have not been
 * modified within the configured time.
 */
class FileCacheManager {
    private static final Logger LOGGER = LoggerFactory.getLogger(FileCacheManager.class);
    // The field timer is used to register a cleanup task to be scheduled at fixed
    // intervals relative to one another.
    static private Timer timer;

    /**
     * This method is used to set the file cache removal task.
     *
     * @param webMaximumFileCacheTimeMinutes The cache file removal interval which is set by user
     */
    static void startCacheFilesRemovalTask(int webMaximumFileCacheTimeMinutes) {
        // Web Service file cache directory to be cleaned.
        final File webServiceCacheFilesDirectory =
                new File(WebServerConstants.WEB_SERVICE_CACHE_FILE_DIRECTORY);
        /**
         * The file cache will never be cleaned if webMaximumFileCacheTimeMinutes is set to 0.
         * Should not schedule the cache files removal task.
         */
        if (webMaximumFileCacheTimeMinutes == 0) {
            // Zero disables cleanup: no timer is created, so the stop method has nothing to
            // cancel.
            return;
        }

        // Create a timer for the cache files removal task.
        timer = new Timer();

        // For example, 60 minutes gives 3,600,000 ms.
        final long maximumFileCacheTimeMillis = TimeUnit.MILLISECONDS
                .convert(webMaximumFileCacheTimeMinutes, TimeUnit.MINUTES);
        // Create a timer task to run on the scheduler at the specified time
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                File[] files = webServiceCacheFilesDirectory.listFiles();
                LOGGER.debug("Start to clean cache File directory at " + System.currentTimeMillis());
                // listFiles returns null when the directory is missing or unreadable; nothing is
                // deleted then.
                if (files == null) {
                    return;
                }
                for (File file : files) {
                    final File absFile = file.getAbsoluteFile();
                    /**
                     * Last modified time is used instead of the creation time, as the Java UNIX
                     * implementation is not capable of accessing the actual creation time for a file.
                     */
                    final long currentTimeMillis = System.currentTimeMillis();
                    final long lastModifiedTimeMillis = absFile.lastModified();
                    final long cacheTimeMillis = currentTimeMillis - lastModifiedTimeMillis;
                    // Only files strictly older than the limit are deleted. The result of delete
                    // is not checked, so a file that is not deleted is tried again on the next
                    // run.
                    if (cacheTimeMillis > maximumFileCacheTimeMillis) {
                        LOGGER.debug("Delete file " + absFile.getName()
                                + " which last modified time is " + lastModifiedTimeMillis);
                        absFile.delete();
                    }
                }
            }
        };
        // Runs at once, then every quarter of the cache time, e.g. every 15 minutes for 60. A file
        // can therefore outlive the limit by up to that quarter.
        timer.scheduleAtFixedRate(timerTask, 0, maximumFileCacheTimeMillis / 4);
    }

    /**
     * This method is used to stop the cache files removal task timer.
     */
    static void stopCacheFilesRemovalTaskTimer() {
        if (null != timer) {
            timer.cancel();
        }
    }
}
