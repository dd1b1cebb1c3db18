/*
 * Serialises work across threads and processes by pairing a ReentrantLock with an exclusive
 * channel lock on one file. Calls must come in lock then unlock pairs on the same thread. Unlock
 * releases the file lock before the thread lock, so the file is free before the next waiting
 * thread proceeds.
 */
package com.apptimize;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.locks.ReentrantLock;

// A lock shared by the app's processes: an exclusive lock on a file (and, within this process, a thread lock).
class FileLock implements SyncLock {
    private final File file;
    private final ReentrantLock threadLock = new ReentrantLock();
    private RandomAccessFile open;
    private java.nio.channels.FileLock held;

    FileLock(File file) {
        this.file = file;
    }

    @Override
    public void lock() throws IOException {
        // The thread lock comes first because a channel lock belongs to the whole process: a
        // second overlapping lock from this process throws OverlappingFileLockException instead of
        // waiting.
        threadLock.lock();
        try {
            open = new RandomAccessFile(file, "rw");
            held = open.getChannel().lock();
        } catch (IOException | RuntimeException e) {
            close();
            threadLock.unlock();
            throw e;
        }
    }

    @Override
    public void unlock() throws IOException {
        // The release sits in try with the close and unlock in finally, so a failing release still
        // frees the thread lock.
        try {
            if (held != null) {
                held.release();
            }
        } finally {
            close();
            // ReentrantLock.unlock throws IllegalMonitorStateException when the calling thread
            // does not hold it, so unlock must run on the locking thread.
            threadLock.unlock();
        }
    }

    private void close() throws IOException {
        // Fields are cleared before the close, so a close that throws still leaves them reset.
        held = null;
        if (open != null) {
            RandomAccessFile f = open;
            open = null;
            f.close();
        }
    }
}
