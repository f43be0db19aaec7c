/*
 * IOException that carries a fixed user-facing storage-full message together with the original
 * cause.
 */
package unnamed;

import java.io.IOException;

public final class StorageFullException extends IOException {
    public StorageFullException(IOException cause) {
        super("存储空间不足，尚未完成保存；请释放手机空间后重试。", cause);
    }
}
