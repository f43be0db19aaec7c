package unnamed;

/** Kind 0, after USB permission was refused: the capture button asks for it again. */
public final class DeferredAction implements Runnable {
    public final int kind;
    public final UsbEventReceiver receiver;

    public DeferredAction(int kind, UsbEventReceiver receiver) {
        this.kind = kind;
        this.receiver = receiver;
    }

    @Override
    public final void run() {
        if (kind == 0 && !receiver.activity.destroyed) {
            receiver.activity.captureButton.setEnabled(true);
            receiver.activity.captureButton.setText("重新连接相机");
        }
    }
}
