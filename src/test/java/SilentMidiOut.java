/*
 * Provides a MIDI device provider that advertises one device info and returns one shared
 * synthesizer for any info asked for. The synthesizer keeps only an open flag. It hands out
 * receivers that discard every message, and it reports no channels, instruments, voices or
 * soundbank. Calls to load instruments report failure, and calls to unload them do nothing.
 */
import java.util.ArrayList;
import java.util.List;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiDevice;
import javax.sound.midi.MidiMessage;
import javax.sound.midi.Patch;
import javax.sound.midi.Receiver;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.midi.Transmitter;
import javax.sound.midi.VoiceStatus;
import javax.sound.midi.spi.MidiDeviceProvider;

/**
 * Stand-in for the phone's sound output in tests: a synthesizer that takes every MIDI message and
 * plays nothing, so MicroEmulator's MIDI players run on a machine with no audio device.
 */
public final class SilentMidiOut extends MidiDeviceProvider {
    /**
     * MidiDevice.Info's constructor is protected, so the empty anonymous subclass is what makes
     * this instance possible.
     */
    private static final MidiDevice.Info INFO = new MidiDevice.Info("Silent", "tests", "drops MIDI", "1") {
    };

    /**
     * A single static instance serves every caller, so the open flag is shared by all code that
     * obtains the device through this provider.
     */
    private static final Synthesizer DEVICE = new Synthesizer() {
        // This is the device's only state: open() and close() just set it, so repeated or unpaired
        // calls are harmless.
        private boolean open;

        public MidiDevice.Info getDeviceInfo() {
            return INFO;
        }

        public void open() {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        // By the MidiDevice contract, -1 means timestamps are not supported.
        public long getMicrosecondPosition() {
            return -1;
        }

        // By the MidiDevice contract, -1 means any number of receivers may be obtained.
        public int getMaxReceivers() {
            return -1;
        }

        public int getMaxTransmitters() {
            return 0;
        }

        public Receiver getReceiver() {
            // Each call builds a new receiver whose send drops the message, whether or not the
            // device has been opened.
            return new Receiver() {
                public void send(MidiMessage message, long timeStamp) {
                }

                public void close() {
                }
            };
        }

        // Receivers handed out above are not recorded, so this list is always a new empty one.
        public List<Receiver> getReceivers() {
            return new ArrayList<Receiver>();
        }

        public Transmitter getTransmitter() {
            throw new UnsupportedOperationException();
        }

        public List<Transmitter> getTransmitters() {
            return new ArrayList<Transmitter>();
        }

        public int getMaxPolyphony() {
            return 0;
        }

        public long getLatency() {
            return 0;
        }

        // With an empty array, callers that loop over channels to set programs or volume do
        // nothing.
        public MidiChannel[] getChannels() {
            return new MidiChannel[0];
        }

        public VoiceStatus[] getVoiceStatus() {
            return new VoiceStatus[0];
        }

        public boolean isSoundbankSupported(Soundbank soundbank) {
            return false;
        }

        public boolean loadInstrument(Instrument instrument) {
            return false;
        }

        public void unloadInstrument(Instrument instrument) {
        }

        public boolean remapInstrument(Instrument from, Instrument to) {
            return false;
        }

        // Callers that load the default soundbank must cope with null here.
        public Soundbank getDefaultSoundbank() {
            return null;
        }

        public Instrument[] getAvailableInstruments() {
            return new Instrument[0];
        }

        public Instrument[] getLoadedInstruments() {
            return new Instrument[0];
        }

        public boolean loadAllInstruments(Soundbank soundbank) {
            return false;
        }

        public void unloadAllInstruments(Soundbank soundbank) {
        }

        public boolean loadInstruments(Soundbank soundbank, Patch[] patchList) {
            return false;
        }

        public void unloadInstruments(Soundbank soundbank, Patch[] patchList) {
        }
    };

    public MidiDevice.Info[] getDeviceInfo() {
        return new MidiDevice.Info[] { INFO };
    }

    /**
     * The argument is ignored, so even an info this provider did not list yields the same device.
     */
    public MidiDevice getDevice(MidiDevice.Info info) {
        return DEVICE;
    }
}
