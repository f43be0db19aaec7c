/*
 * Streams Astra color frames as MJPEG over a USB connection through a native UVC handle. start()
 * opens the handle, then runs a read loop on readExecutor that unpacks each native packet into a
 * timestamped JPEG and appends it to a ring of at most 16 frames. Every third frame is offered to
 * the callback on callbackExecutor. Consumers use readFrame() and getTimestamp() to match frames
 * to a target time, and isReady() to check that frames are still arriving. closeLock orders
 * start() against close(), and frameLock guards the ring and wakes waiting readers.
 */
package com.garnonex.astra.dramedex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import unnamed.CaptureMeasurementUtils;
import unnamed.FrameDispatcher;
import unnamed.FrameSource;
import unnamed.ImageFlipper;
import unnamed.MeasureTask;
import unnamed.TimedFrame;

/**
 * USB-Video Class 的 Astra 彩色 MJPEG 流。
 *
 * 原生层返回的数据包为：
 * 第 0~8 字节：包标记，下次读取时回传给原生层
 * 第 8~16 字节：时间戳（纳秒）
 * 第 16 字节起：JPEG 编码彩色帧。
 */
public final class AstraUvcColorStream implements FrameSource {
    static {
        System.loadLibrary("astra_uvc_rgb");
    }

    public final UsbDevice device;

    public final UsbDeviceConnection connection;

    public final FrameDispatcher callback;

    public final ImageFlipper sink;

    /**
     * Held for the whole of start()'s setup and the whole of close(), so the native handle cannot
     * be opened and closed at the same time.
     */
    public final Object closeLock = new Object();

    /**
     * Guards frames and is the monitor that readFrame() waits on; every change to frames or to the
     * closed state is followed by notifyAll on it.
     */
    public final Object frameLock = new Object();

    /**
     * Oldest frames come first; the read loop trims the ring to 16 entries, which is about half a
     * second at the 30 fps it requests.
     */
    public final ArrayDeque<TimedFrame> frames = new ArrayDeque<>();

    /**
     * Released by the first valid frame, by the read loop on error or exit, and by close(), so
     * start() never waits longer than its timeout.
     */
    public final CountDownLatch firstFrameLatch = new CountDownLatch(1);

    public final ExecutorService readExecutor = Executors.newSingleThreadExecutor();

    public final ExecutorService callbackExecutor = Executors.newSingleThreadExecutor();

    /**
     * Set by the read loop when it queues a measurement; while it is true, frames due for the
     * callback are skipped rather than queued.
     */
    public final AtomicBoolean callbackBusy = new AtomicBoolean(false);

    public volatile boolean closed;

    /**
     * An empty string means no error; it holds the failing class name and message once the read
     * loop fails.
     */
    public volatile String error = "";

    public int frameCount;

    /**
     * The packet marker from the last accepted frame, passed back to nativeWaitPacket on the next
     * read.
     */
    public long lastPacketTime;

    public volatile long startTimeNanos;

    public volatile long lastFrameTimeNanos;

    /**
     * Zero means no native stream is open.
     */
    public long nativeHandle;

    /**
     * Set before validation, so a start() that fails cannot be retried on the same object.
     */
    public boolean started;

    public AstraUvcColorStream(UsbDevice device, UsbDeviceConnection connection, FrameDispatcher callback, ImageFlipper sink) {
        this.device = device;
        this.connection = connection;
        this.callback = callback;
        this.sink = sink;
    }

    /** 打开原生流，启动后台读帧线程，并等待首帧。 */
    @Override
    public final void start() throws IOException, InterruptedException {
        // Any failure, including a timeout or an interrupt, closes the stream before it is
        // rethrown.
        try {
            synchronized (closeLock) {
                if (closed || started) {
                    throw new IOException("Astra RGB UVC 流已关闭或已经启动");
                }
                started = true;
                if (connection == null || connection.getFileDescriptor() < 0) {
                    throw new IOException("Astra RGB USB FD 无效");
                }
                // Asks for 640x480 at 30 fps; a zero handle means the native open failed.
                nativeHandle = nativeOpen(connection.getFileDescriptor(), 640, 480, 30);
                if (nativeHandle == 0) {
                    throw new IOException("Astra RGB UVC 原生句柄创建失败");
                }
                // Gives isReady() an idle anchor until the first frame arrives.
                startTimeNanos = SystemClock.elapsedRealtimeNanos();
                readExecutor.execute(() -> {
                    long packetTimeMs = 0;
                    try {
                        while (!closed && !Thread.currentThread().isInterrupted()) {
                            // Waits up to 400 ms; a null return is a timeout, so the loop only
                            // rechecks closed and reads again.
                            byte[] packet = nativeWaitPacket(nativeHandle, lastPacketTime, 400);
                            if (closed) {
                                break;
                            }
                            if (packet == null) {
                                continue;
                            }
                            // 前 16 字节为两个 64 位小端整数，其后为 JPEG 数据。
                            if (packet.length < 20) {
                                // Twenty bytes is the 16-byte header plus at least four bytes of
                                // JPEG, so the marker check below can index bytes 0 and 1.
                                throw new IOException("Astra RGB UVC 帧包过短：" + packet.length);
                            }
                            packetTimeMs = readLittleEndianLong(packet, 0);
                            long timestampNanos = readLittleEndianLong(packet, 8);
                            byte[] encodedFrame = Arrays.copyOfRange(packet, 16, packet.length);
                            // Packets whose payload does not begin with the JPEG start-of-image
                            // marker FF D8 are dropped without touching lastPacketTime.
                            if ((encodedFrame[0] & 0xff) != 0xff || (encodedFrame[1] & 0xff) != 0xd8) {
                                continue;
                            }
                            // These are updated only for accepted frames, so a dropped packet is
                            // requested again by its previous marker.
                            lastPacketTime = packetTimeMs;
                            lastFrameTimeNanos = timestampNanos;
                            TimedFrame colorFrame = new TimedFrame(timestampNanos, timestampNanos, encodedFrame);
                            synchronized (frameLock) {
                                frames.addLast(colorFrame);
                                while (frames.size() > 16) frames.removeFirst();
                                frameLock.notifyAll();
                            }
                            // Counting down an already released latch does nothing, so this is
                            // harmless after the first frame.
                            firstFrameLatch.countDown();
                            int colorFrameIndex = ++frameCount;
                            // With frameCount 1, 2, 3, 4, 5, 6 only frames 3 and 6 are candidates,
                            // and the compare-and-set lets just one task through while
                            // callbackBusy stays true.
                            if (callback != null && colorFrameIndex % 3 == 0
                                    && callbackBusy.compareAndSet(false, true)) {
                                callbackExecutor.execute(new MeasureTask(this,
                                        encodedFrame, timestampNanos, 2));
                            }
                        }
                    } catch (Throwable throwable) {
                        // Errors after close() are expected from a shutdown, so they are not
                        // recorded.
                        if (!closed) {
                            String message = throwable.getMessage();
                            error = throwable.getClass().getSimpleName()
                                    + (message == null || message.isEmpty() ? "" : ": " + message);
                            firstFrameLatch.countDown();
                            synchronized (frameLock) {
                                frameLock.notifyAll();
                            }
                        }
                    } finally {
                        // On every exit of the loop, waiters in start() and readFrame() are
                        // released so they can observe closed or error.
                        firstFrameLatch.countDown();
                        synchronized (frameLock) {
                            frameLock.notifyAll();
                        }
                    }
                });
            }
            // 在锁外等待首帧。
            if (!firstFrameLatch.await(8, TimeUnit.SECONDS)) {
                // The latch is awaited outside closeLock so that close() can still run and release
                // it.
                throw new IOException("Astra RGB UVC 启流后 8 秒内没有完整 MJPEG 帧");
            }
            if (!error.isEmpty()) {
                throw new IOException(error);
            }
            // A released latch with no frame time means close() or an exit of the loop ended the
            // wait rather than a frame.
            if (closed || lastFrameTimeNanos == 0) {
                throw new IOException("Astra RGB UVC 在首帧到达前已关闭");
            }
        } catch (Exception | Error exception) {
            close();
            throw exception;
        }
    }

    /** 读取 64 位小端整数。 */
    public static long readLittleEndianLong(byte[] data, int offset) {
        long value = 0;
        for (int byteIndex = 0; byteIndex < 8; byteIndex++) {
            // The mask keeps a negative byte from sign-extending into the higher bits; bytes 01 02
            // followed by six zeros give 0x0201, which is 513.
            value |= ((long) data[offset + byteIndex] & 0xffL) << (byteIndex * 8);
        }
        return value;
    }

    @Override
    public final String getId() {
        return "usb:" + device.getDeviceName();
    }

    @Override
    public final TimedFrame readFrame(long deadlineNanos, long previousNanos) {
        long now = SystemClock.elapsedRealtimeNanos();
        // The wait for a suitable frame is capped at 45 ms from now.
        long endNanos = now + Math.max(0L, 45_000_000L);
        synchronized (frameLock) {
            while (!closed) {
                boolean matched = false;
                for (TimedFrame frame : frames) {
                    long t = frame.timestamp;
                    // A frame counts as suitable once it is newer than previousNanos and not
                    // earlier than the deadline.
                    if (t > previousNanos && t >= deadlineNanos) {
                        matched = true;
                        break;
                    }
                }
                if (matched) break;
                long remainingNanos = endNanos - SystemClock.elapsedRealtimeNanos();
                if (remainingNanos <= 0) break;
                try {
                    // Waits at most 50 ms per pass and at least 1 ms, since wait(0) would block
                    // until notified.
                    frameLock.wait(Math.max(1, Math.min(remainingNanos / 1_000_000, 50)));
                } catch (InterruptedException exception) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            TimedFrame best = null;
            long bestDistance = Long.MAX_VALUE;
            // Whether or not the wait succeeded, the frame nearest the deadline among those newer
            // than previousNanos is chosen.
            for (TimedFrame frame : frames) {
                long t = frame.timestamp;
                if (t <= previousNanos) continue;
                long d = Math.abs(t - deadlineNanos);
                if (d < bestDistance) { bestDistance = d; best = frame; }
            }
            // For a deadline of 100 ms with frames at 90 and 125 ms, 90 ms is 10 ms away and is
            // returned; a best distance over 22 ms returns null. The data is cloned so the caller
            // cannot alter the ring.
            return best == null || bestDistance > 22_000_000 ? null
                    : new TimedFrame(best.timestamp, best.frameId,
                            best.data == null ? null : best.data.clone());
        }
    }

    @Override
    public final long getTimestamp(long referenceNanos) {
        synchronized (frameLock) {
            long best = 0;
            long bestDistance = Long.MAX_VALUE;
            for (TimedFrame frame : frames) {
                long distance = Math.abs(frame.timestamp - referenceNanos);
                if (distance < bestDistance) {
                    best = frame.timestamp;
                    bestDistance = distance;
                }
            }
            // 只返回 30ms 以内最接近的帧时间戳。
            return bestDistance <= 30_000_000 ? best : 0L;
        }
    }

    @Override public final String getLabel() { return error; }

    /**
     * Returns true only when the stream is open, has no error, and something has arrived within
     * the last 2.5 s. The anchor is the last frame, or the start time if no frame has arrived yet.
     */
    @Override public final boolean isReady(long nowNanos) {
        if (closed || !error.isEmpty()) return false;
        long idleAnchor = lastFrameTimeNanos > 0 ? lastFrameTimeNanos : startTimeNanos;
        if (idleAnchor <= 0) return false;
        // With a start time of 10 s, no frames, and now at 12 s, the idle time is 2 s and the
        // stream counts as ready.
        return nowNanos - idleAnchor <= 2_500_000_000L;
    }

    @Override
    public final void close() {
        synchronized (closeLock) {
            // Setting closed first makes the read loop and readFrame() stop at their next check.
            closed = true;
            firstFrameLatch.countDown();
            synchronized (frameLock) {
                frameLock.notifyAll();
            }
            // Both executors are shut down before the native handle is closed.
            CaptureMeasurementUtils.shutdownAndAwait(readExecutor);
            CaptureMeasurementUtils.shutdownAndAwait(callbackExecutor);
            long handle = nativeHandle;
            // The handle is zeroed first, so a second close() skips nativeClose.
            nativeHandle = 0;
            if (handle != 0) nativeClose(handle);
            synchronized (frameLock) {
                frames.clear();
                frameLock.notifyAll();
            }
        }
    }

    private static native long nativeOpen(int fd, int width, int height, int fps);

    private static native byte[] nativeWaitPacket(
            long handle, long lastRelativeMs, int timeoutMs);

    private static native void nativeClose(long handle);
}
