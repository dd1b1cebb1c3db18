/*
 * A stack of states built from notifications. Push converts a notification of the configured type
 * and stacks the result, pop drops the top entry, and peek reads it; notifications of any other
 * type are ignored.
 */
package com.apptimize;

import java.util.Stack;

public abstract class ScopedStack<V, S> {

	private Stack<S> stack = new Stack<S>();
	private Class<V> valueType;
	public static int flag;

	public ScopedStack(Class<V> valueType, S initial) {
		this.valueType = valueType;
		stack.push(initial);
	}

	protected abstract S convert(V input);

	public void push(Notification notification) {
		if (valueType.isInstance(notification)) {
			stack.push(convert(valueType.cast(notification)));
		}
	}

	public S peek() {
		return stack.peek();
	}

	/**
	 * If matching pops outnumber pushes, the initial state is removed and peek then throws
	 * EmptyStackException.
	 */
	public void pop(Notification notification) {
		if (valueType.isInstance(notification)) {
			stack.pop();
		}
	}

}
