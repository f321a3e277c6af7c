/*
 * An unchecked exception that carries a service invocation error message.
 */
package com.eltevel.usersrv.client;

/**
 * 服务端调用异常(system=-1)
 */
public class ServiceInvokeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceInvokeException(String message) {
		super(message);
	}
}
