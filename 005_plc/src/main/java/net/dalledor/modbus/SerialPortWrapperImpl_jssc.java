package net.dalledor.modbus;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;

import com.serotonin.modbus4j.serial.SerialPortWrapper;

import jssc.SerialPort;
import jssc.SerialPortException;

/**
 * Serial port for the Modbus RTU master, over jssc. Parity, stop bits and flow control take
 * jssc's numbering (parity 0..4 none, odd, even, mark, space).
 */
public class SerialPortWrapperImpl_jssc implements SerialPortWrapper {

	private final SerialPort port;
	private final int baudrate;
	private final int flowControl;
	private final int dataBits;
	private final int stopBits;
	private final int parity;

	public SerialPortWrapperImpl_jssc(String port, int baudrate, int flowControl, int dataBits, int stopBits, int parity) {
		this.port = new SerialPort(port);
		this.baudrate = baudrate;
		this.flowControl = flowControl;
		this.dataBits = dataBits;
		this.stopBits = stopBits;
		this.parity = parity;
	}

	/**
	 * A pseudo terminal has no modem lines, so there setParams answers false while data still
	 * flows; its answer is not taken as a failure.
	 */
	@Override
	public void open() throws Exception {
		// The port must be open before parameters and flow control can be set.
		port.openPort();
		port.setParams(baudrate, dataBits, stopBits, parity);
		port.setFlowControlMode(flowControl);
	}

	@Override
	public void close() throws Exception {
		port.closePort();
	}

	@Override
	public InputStream getInputStream() {
		return new InputStream() {
			@Override
			public int available() throws IOException {
				try {
					// Reports the bytes waiting in the driver buffer without blocking.
					return port.getInputBufferBytesCount();
				} catch (SerialPortException e) {
					// jssc errors are wrapped, because stream methods may throw only IOException.
					throw new IOException(e);
				}
			}

			@Override
			public int read() throws IOException {
				try {
					// The mask maps a byte to 0..255, so 0xFF reads as 255 and not as -1, which
					// means end of stream.
					return port.readBytes(1)[0] & 0xff;
				} catch (SerialPortException e) {
					throw new IOException(e);
				}
			}
		};
	}

	@Override
	public OutputStream getOutputStream() {
		return new OutputStream() {
			@Override
			public void write(int b) throws IOException {
				// A single byte goes through the array write.
				write(new byte[] {(byte) b}, 0, 1);
			}

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				try {
					// writeBytes takes a whole array, so only len bytes from off are copied: off
					// 2, len 3 sends b[2] to b[4].
					port.writeBytes(Arrays.copyOfRange(b, off, off + len));
				} catch (SerialPortException e) {
					throw new IOException(e);
				}
			}
		};
	}
}
