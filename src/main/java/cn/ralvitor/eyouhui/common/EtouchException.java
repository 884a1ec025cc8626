/*
 * Groups three checked exception types, NetworkException, SdcardException and UnknownException,
 * that differ only by type; each carries a message and a wrapped cause, so callers can catch them
 * separately.
 */
package cn.ralvitor.eyouhui.common;

public class EtouchException {
	// 网络请求异常
	public static class NetworkException extends Exception {
		public NetworkException(String message, Throwable exception) {
			super(message, exception);
		}
	}

	// 内部存储设备读写错误
	public static class SdcardException extends Exception {
		public SdcardException(String message, Throwable exception) {
			super(message, exception);
		}
	}

	// 其他错误
	public static class UnknownException extends Exception {
		public UnknownException(String message, Throwable exception) {
			super(message, exception);
		}
	}

}
