/*
 * Wraps a native depth reader that is opened on the USB connection's file descriptor at 640x480
 * and 30 fps. start opens the native handle, readFrame pulls one packet at a time and splits it
 * into timestamp, frame id and a copy of the depth bytes, and close releases the handle. start
 * must succeed before any read returns a frame. lastFrameTimeNanos, set on each accepted frame,
 * feeds isReady and getTimestamp.
 */
package com.garnonex.astra.dramedex;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;
import java.util.Arrays;

import unnamed.FrameSource;
import unnamed.TimedFrame;

/**
 * Astra 深度流（640x480，毫米，30 fps，硬件 D2C 注册）。
 *
 * 原生层返回的数据包为：
 * 第 0~8 字节：时间戳（纳秒，与 SystemClock.elapsedRealtimeNanos 同一时钟）
 * 第 8~16 字节：传感器帧序号
 * 第 16 字节起：uint16 小端深度。
 */
public final class AstraDepthStream implements FrameSource {
    static {
        // The native methods below can only be bound once this library is loaded; if loading
        // fails, the class cannot initialise.
        System.loadLibrary("astra_depth");
    }

    public final UsbDevice device;
    public final UsbDeviceConnection connection;
    /**
     * Zero means not opened or already closed. It is volatile because isReady reads it without
     * holding the monitor.
     */
    public volatile long nativeHandle;
    public volatile String error = "";
    /**
     * Stays 0 until the first accepted frame, which keeps isReady false until then.
     */
    public volatile long lastFrameTimeNanos;

    public AstraDepthStream(UsbDevice device, UsbDeviceConnection connection) {
        this.device = device;
        this.connection = connection;
    }

    @Override
    public final synchronized void start() throws IOException {
        if (connection == null || connection.getFileDescriptor() < 0) {
            throw new IOException("Astra 深度 USB FD 无效");
        }
        nativeHandle = nativeOpen(connection.getFileDescriptor(), 640, 480, 30);
        if (nativeHandle == 0) {
            throw new IOException("Astra 深度流原生句柄创建失败");
        }
    }

    @Override
    public final String getId() {
        return "usb:" + device.getDeviceName();
    }

    @Override
    public final String getLabel() {
        return error;
    }

    /** Same rule as the RGB stream: true while a frame has come within the last 2.5 s. */
    @Override
    public final boolean isReady(long nowNanos) {
        return nativeHandle != 0 && lastFrameTimeNanos > 0 && nowNanos - lastFrameTimeNanos <= 2_500_000_000L;
    }

    /** Waits at most timeoutMs for the next frame newer than previousNanos; null on timeout or after close. */
    @Override
    public final synchronized TimedFrame readFrame(long timeoutMs, long previousNanos) {
        long handle = nativeHandle;
        if (handle == 0) return null;
        byte[] packet = nativeReadFrame(handle, (int) timeoutMs);
        // A valid packet is 16 header bytes plus 640*480*2 = 614416 bytes. Any other size is
        // dropped as null, the same as a timeout.
        if (packet == null || packet.length != 16 + 640 * 480 * 2) return null;
        long timestamp = AstraUvcColorStream.readLittleEndianLong(packet, 0);
        // Stale or repeated packets are skipped: with previousNanos 1000, a packet stamped 1000
        // returns null and one stamped 1001 is accepted.
        if (timestamp <= previousNanos) return null;
        lastFrameTimeNanos = timestamp;
        return new TimedFrame(timestamp, AstraUvcColorStream.readLittleEndianLong(packet, 8),
                Arrays.copyOfRange(packet, 16, packet.length));
    }

    @Override
    public final long getTimestamp(long referenceNanos) {
        // referenceNanos is ignored; the result is the time of the last accepted frame, or 0
        // before any.
        return lastFrameTimeNanos;
    }

    @Override
    public final synchronized void close() {
        // close shares the monitor with readFrame, so it waits for a read in progress, up to that
        // read's timeout. The handle is zeroed before the native close so that no later read uses
        // it.
        long handle = nativeHandle;
        nativeHandle = 0;
        if (handle != 0) nativeClose(handle);
    }

    private static native long nativeOpen(int fd, int width, int height, int fps);

    private static native byte[] nativeReadFrame(long handle, int timeoutMs);

    private static native void nativeClose(long handle);
}
