/*
 * Stand-in for the counter and scale devices: a Modbus slave with holding registers 0..9999 for
 * each slave id named at start (all 0 unless set), answering RTU on a serial port (one end of a
 * socat pty pair) and TCP on 127.0.0.1. The protocol work is j2mod's; what the master writes is
 * kept in the registers and logged.
 *
 * java -cp stubs/target/stubs.jar stubs.ModbusDevice [rtu=/tmp/ttyB] [tcp=5020] slave:register=value ...
 */
package stubs;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import com.ghgande.j2mod.modbus.Modbus;
import com.ghgande.j2mod.modbus.slave.ModbusSlave;
import com.ghgande.j2mod.modbus.slave.ModbusSlaveFactory;
import com.ghgande.j2mod.modbus.procimg.SimpleProcessImage;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;
import com.ghgande.j2mod.modbus.util.SerialParameters;

public class ModbusDevice {

    private final Map<Integer, SimpleProcessImage> images = new TreeMap<>();
    private final List<String> writes = Collections.synchronizedList(new ArrayList<>());
    private final List<ModbusSlave> slaves = new ArrayList<>();

    /**
     * Sets the registers given at start, which are not logged as writes. Each entry is
     * "slave:register=value", e.g. "1:601=1234" (a DInt is high word first, so
     * 1:600=0 1:601=1234 reads 1234 from MD 600).
     */
    public ModbusDevice(String... registers) {
        for (String entry : registers) {
            String[] parts = entry.split("[:=]");
            image(Integer.parseInt(parts[0])).getRegister(Integer.parseInt(parts[1])).setValue((short) Integer.parseInt(parts[2]));
        }
    }

    private SimpleProcessImage image(int slaveId) {
        return images.computeIfAbsent(slaveId, id -> {
            SimpleProcessImage image = new SimpleProcessImage(id);
            for (int ref = 0; ref < 10000; ref++) {
                image.addRegister(new LoggedRegister(id + ":" + ref));
            }
            return image;
        });
    }

    public void openRtu(String port) throws Exception {
        SerialParameters params = new SerialParameters(port, 19200, 0, 0, 8, 1, 0, false);
        params.setEncoding(Modbus.SERIAL_ENCODING_RTU);
        open(ModbusSlaveFactory.createSerialSlave(params));
    }

    public void openTcp(int port) throws Exception {
        open(ModbusSlaveFactory.createTCPSlave(InetAddress.getLoopbackAddress(), port, 4, false));
    }

    private void open(ModbusSlave slave) throws Exception {
        images.forEach(slave::addProcessImage);
        slave.open();
        slaves.add(slave);
    }

    /**
     * Starts socat with a linked pty pair, as the README does by hand, and waits for both links.
     */
    public static Process startPtyPair(String programEnd, String deviceEnd) throws Exception {
        Process socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + programEnd, "pty,raw,echo=0,link=" + deviceEnd).inheritIO().start();
        for (int i = 0; i < 100 && !(new java.io.File(programEnd).exists() && new java.io.File(deviceEnd).exists()); i++) {
            Thread.sleep(50);
        }
        return socat;
    }

    public void close() {
        slaves.forEach(ModbusSlaveFactory::close);
    }

    /**
     * Every register the masters wrote, in order, as "slave:register=value".
     */
    public List<String> getWrites() {
        return writes;
    }

    public int getRegister(int slaveId, int register) {
        return image(slaveId).getRegister(register).getValue();
    }

    private class LoggedRegister extends SimpleRegister {
        private final String name;

        LoggedRegister(String name) {
            super(0);
            this.name = name;
        }

        @Override
        public synchronized void setValue(int value) {
            super.setValue(value);
            // null while the constructor sets the initial 0
            if (name != null) {
                writes.add(name + "=" + (short) value);
                System.out.println("write " + name + "=" + (short) value);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        List<String> registers = new ArrayList<>();
        String rtu = null;
        String tcp = null;
        for (String arg : args) {
            if (arg.startsWith("rtu=")) {
                rtu = arg.substring(4);
            } else if (arg.startsWith("tcp=")) {
                tcp = arg.substring(4);
            } else {
                registers.add(arg);
            }
        }
        ModbusDevice device = new ModbusDevice(registers.toArray(new String[0]));
        if (rtu != null) {
            device.openRtu(rtu);
        }
        if (tcp != null) {
            device.openTcp(Integer.parseInt(tcp));
        }
        System.out.println("Modbus device ready, slaves " + device.images.keySet());
    }
}
