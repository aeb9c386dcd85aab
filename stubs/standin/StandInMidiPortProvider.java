// Offers the stand-in MIDI port to javax.sound.midi on machines without a MIDI device.
package standin;

import javax.sound.midi.MidiDevice;
import javax.sound.midi.spi.MidiDeviceProvider;

public class StandInMidiPortProvider extends MidiDeviceProvider {
	private static final StandInMidiPort PORT = new StandInMidiPort();

	public MidiDevice.Info[] getDeviceInfo() {
		return new MidiDevice.Info[] { PORT.getDeviceInfo() };
	}

	public MidiDevice getDevice(MidiDevice.Info info) {
		if (!PORT.getDeviceInfo().equals(info)) {
			throw new IllegalArgumentException("not a stand-in device: " + info);
		}
		return PORT;
	}
}
