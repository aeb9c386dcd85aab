// Stand-in for The MidiBus library: hands the work to javax.sound.midi.
package themidibus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import javax.sound.midi.InvalidMidiDataException;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Receiver;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Transmitter;

public class MidiBus {
	private static MidiDevice.Info[] infos = MidiSystem.getMidiDeviceInfo();

	private final Object parent;
	private final List<MidiDevice> inputs = new ArrayList<>();
	private final List<Transmitter> transmitters = new ArrayList<>();
	private final List<MidiDevice> outputs = new ArrayList<>();
	private final List<Receiver> receivers = new ArrayList<>();

	public MidiBus(Object parent) {
		this.parent = parent;
	}

	public boolean addInput(String deviceName) {
		MidiDevice device = findDevice(deviceName, true);
		if (device == null) {
			return false;
		}
		try {
			device.open();
			Transmitter transmitter = device.getTransmitter();
			transmitter.setReceiver(new Receiver() {
				public void send(MidiMessage message, long timeStamp) {
					dispatch(message);
				}

				public void close() {
				}
			});
			inputs.add(device);
			transmitters.add(transmitter);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean addOutput(String deviceName) {
		MidiDevice device = findDevice(deviceName, false);
		if (device == null) {
			return false;
		}
		try {
			device.open();
			receivers.add(device.getReceiver());
			outputs.add(device);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public void clearInputs() {
		for (Transmitter transmitter : transmitters) {
			transmitter.close();
		}
		transmitters.clear();
		for (MidiDevice device : inputs) {
			if (!outputs.contains(device)) {
				device.close();
			}
		}
		inputs.clear();
	}

	public void clearOutputs() {
		for (Receiver receiver : receivers) {
			receiver.close();
		}
		receivers.clear();
		for (MidiDevice device : outputs) {
			if (!inputs.contains(device)) {
				device.close();
			}
		}
		outputs.clear();
	}

	public static void findMidiDevices() {
		infos = MidiSystem.getMidiDeviceInfo();
	}

	public static String[] availableInputs() {
		return deviceNames(true);
	}

	public static String[] availableOutputs() {
		return deviceNames(false);
	}

	public void sendNoteOn(int channel, int number, int velocity) {
		send(ShortMessage.NOTE_ON, channel, number, velocity);
	}

	public void sendNoteOff(int channel, int number, int velocity) {
		send(ShortMessage.NOTE_OFF, channel, number, velocity);
	}

	public void sendControllerChange(int channel, int number, int value) {
		send(ShortMessage.CONTROL_CHANGE, channel, number, value);
	}

	private void send(int command, int channel, int data1, int data2) {
		if (receivers.isEmpty()) {
			return;
		}
		try {
			ShortMessage message = new ShortMessage(command, channel, data1, data2);
			for (Receiver receiver : receivers) {
				receiver.send(message, -1);
			}
		} catch (InvalidMidiDataException e) {
		}
	}

	/**
	 * Only midiMessage(MidiMessage) and the three-int forms of noteOn, noteOff and
	 * controllerChange are ever called in this stub. The MidiBus library also calls parent methods
	 * such as rawMidi(byte[]) and the Note and ControlChange object forms, which are never reached
	 * here.
	 */
	private void dispatch(MidiMessage message) {
		call("midiMessage", new Class<?>[] { MidiMessage.class }, message);
		if (!(message instanceof ShortMessage)) {
			return;
		}
		ShortMessage sm = (ShortMessage) message;
		int command = sm.getCommand();
		Object[] args = { sm.getChannel(), sm.getData1(), sm.getData2() };
		Class<?>[] types = { int.class, int.class, int.class };
		if (command == ShortMessage.NOTE_ON && sm.getData2() > 0) {
			call("noteOn", types, args);
		} else if (command == ShortMessage.NOTE_OFF || command == ShortMessage.NOTE_ON) {
			call("noteOff", types, args);
		} else if (command == ShortMessage.CONTROL_CHANGE) {
			call("controllerChange", types, args);
		}
	}

	private void call(String name, Class<?>[] types, Object... args) {
		Method method;
		try {
			method = parent.getClass().getMethod(name, types);
		} catch (NoSuchMethodException e) {
			return;
		}
		try {
			method.invoke(parent, args);
		} catch (InvocationTargetException e) {
			e.getCause().printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static MidiDevice findDevice(String name, boolean input) {
		if (name == null) {
			return null;
		}
		for (MidiDevice.Info info : infos) {
			if (!name.equals(info.getName())) {
				continue;
			}
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				if (input ? device.getMaxTransmitters() != 0 : device.getMaxReceivers() != 0) {
					return device;
				}
			} catch (Exception e) {
			}
		}
		return null;
	}

	private static String[] deviceNames(boolean input) {
		List<String> names = new ArrayList<>();
		for (MidiDevice.Info info : infos) {
			try {
				MidiDevice device = MidiSystem.getMidiDevice(info);
				if (input ? device.getMaxTransmitters() != 0 : device.getMaxReceivers() != 0) {
					names.add(info.getName());
				}
			} catch (Exception e) {
			}
		}
		return names.toArray(new String[0]);
	}
}
