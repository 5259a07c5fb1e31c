package com.melrinia.autoclient.support;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

public class SingleInstanceLock {
    private FileLock lock;
    /**
     * The path is relative to the working directory, so instances started from different
     * directories don't block each other.
     */
    private File lockFile = new File("./lock");
    private RandomAccessFile lockAccess;

    /**
     * Пытается захватить блокировку файла <code>./lock</code>.
     *
     * @return <code>true</code>, если блокировку удалось захватить, <code>false</code> в остальных случаях.
     *
     * @throws IOException в случае, когда файл блокировки не удается открыть или заблокировать.
     */
    public boolean acquire() throws IOException {
        lockAccess = new RandomAccessFile(lockFile, "rw");
        // tryLock returns null while another process holds the lock; the file is then closed.
        try {
            lock = lockAccess.getChannel().tryLock();
        } finally {
            if (lock == null) {
                lockAccess.close();
            }
        }
        return lock != null;
    }

    /**
     * Освобождает блокировку и удаляет файл блокировки.
     *
     * @throws IOException если нельзя добиться освобождения файла.
     */
    public void release() throws IOException {
        // Needs a successful acquire first. The file is deleted only after it has been closed.
        lock.release();
        lockAccess.close();
        lockFile.delete();
    }
}
