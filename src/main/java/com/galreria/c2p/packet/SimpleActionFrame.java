/*
 * Reads three consecutive unsigned 16-bit fields, in the buffer's byte order, from the current
 * position into a small value object and advances six bytes. With fewer than six bytes remaining
 * it throws BufferUnderflowException.
 */
package com.galreria.c2p.packet;

import java.nio.ByteBuffer;

public class SimpleActionFrame {

	private int action1;
	private int action2;
	private int mgmtId;

	private SimpleActionFrame() {
	}

	public static SimpleActionFrame readFrom(ByteBuffer buffer) {
		SimpleActionFrame actionFrame = new SimpleActionFrame();

		// Masking with 0xFFFF turns a signed short such as -1 into 65535.
		actionFrame.action1 = buffer.getShort() & 0xFFFF;
		actionFrame.action2 = buffer.getShort() & 0xFFFF;
		actionFrame.mgmtId = buffer.getShort() & 0xFFFF;

		return actionFrame;
	}

	public int getAction1() {
		return action1;
	}

	public int getAction2() {
		return action2;
	}

	public int getMgmtId() {
		return mgmtId;
	}

	@Override
	public String toString() {
		return "SimpleActionFrame{" +
				"action1=" + action1 +
				", action2=" + action2 +
				", mgmt_id=" + mgmtId +
				'}';
	}
}
