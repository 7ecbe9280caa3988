/*
 * Return value of bridge methods, which JsBridge turns into OK or ERROR answers; a null error
 * means success.
 */
package mobi.oneway.sdk.common.result;

import java.util.Arrays;

/**
 * 桥调用的结果：成功时带返回值，失败时带错误和附加值
 */
public class Result {
    private final Enum<?> error;
    private final Object[] values;

    private Result(Enum<?> error, Object[] values) {
        this.error = error;
        this.values = values;
    }

    public static Result success(Object... values) {
        return new Result(null, values);
    }

    public static Result failure(Enum<?> error, Object... values) {
        return new Result(error, values);
    }

    /**
     * 第一个值是枚举时为失败，该枚举为错误
     */
    public static Result of(Object... values) {
        // A leading enum marks failure: of(TIMEOUT, 3) gives error TIMEOUT with values [3], while
        // of(3) succeeds with [3] and of() succeeds with no values.
        if (values.length > 0 && values[0] instanceof Enum) {
            return failure((Enum<?>) values[0], Arrays.copyOfRange(values, 1, values.length));
        }
        return success(values);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public Enum<?> getError() {
        return error;
    }

    public Object[] getValues() {
        return values;
    }
}
