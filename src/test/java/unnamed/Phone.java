package unnamed;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import eu.brinevex.monstertris.Main;

/** Runs the MIDlet in MicroEmulator's headless phone, one emulator for all tests. */
final class Phone {
	static Main midlet;

	/** Stops the game, empties the record stores, writes the given "store=record" pairs and starts anew. */
	static TetrisCanvas restart(String... records) throws Exception {
		if (midlet == null) {
			launch();
		}
		stop();
		String[] stores = RecordStore.listRecordStores();
		for (int i = 0; stores != null && i < stores.length; i++) {
			RecordStore.deleteRecordStore(stores[i]);
		}
		for (int i = 0; i < records.length; i++) {
			int at = records[i].indexOf('=');
			RecordStore store = RecordStore.openRecordStore(records[i].substring(0, at), true);
			byte[] data = records[i].substring(at + 1).getBytes();
			store.addRecord(data, 0, data.length);
			store.closeRecordStore();
		}
		return launch();
	}

	/** Starts the MIDlet as the phone does, keeping the record stores, and waits until its start is done. */
	static TetrisCanvas launch() throws Exception {
		final Object old = MIDletBridge.getCurrentMIDlet();
		if (old == null) {
			System.setProperty("java.awt.headless", "true");
			Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system", Main.class.getName() });
		} else {
			((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		}
		until(() -> {
			Object m = MIDletBridge.getCurrentMIDlet();
			return m != old && m instanceof Main && ((Main) m).canvas != null && ((Main) m).canvas.running
					&& ((Main) m).canvas.splashImage == null;
		});
		midlet = (Main) MIDletBridge.getCurrentMIDlet();
		Thread.sleep(100);
		return midlet.canvas;
	}

	/** Ends the game the way the menu's Exit does and waits until the MIDlet is gone. */
	static void stop() throws Exception {
		if (midlet == null || midlet.canvas == null) {
			return;
		}
		midlet.canvas.stopRequested = true;
		until(() -> midlet.canvas == null && MIDletBridge.getCurrentMIDlet() != midlet);
	}

	static void press(int key) throws Exception {
		hold(key);
		release(key);
	}

	static void hold(int key) throws Exception {
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(key);
		Thread.sleep(100);
	}

	static void release(int key) throws Exception {
		if (MIDletBridge.getMIDletContext(midlet) == null) {
			return;
		}
		MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyReleased(key);
		Thread.sleep(100);
	}

	/** Waits up to five seconds for the condition to hold. */
	static void until(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (Boolean.TRUE.equals(condition.call())) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	static void untilState(int state) throws Exception {
		until(() -> midlet.canvas != null && midlet.canvas.state == state);
	}

	/** The first record of a store, or null when the store is missing or empty. */
	static String record(String name) throws Exception {
		String[] stores = RecordStore.listRecordStores();
		if (stores == null || !java.util.Arrays.asList(stores).contains(name)) {
			return null;
		}
		RecordStore store = RecordStore.openRecordStore(name, false);
		RecordEnumeration e = store.enumerateRecords(null, null, false);
		String data = e.hasNextElement() ? new String(e.nextRecord()) : null;
		store.closeRecordStore();
		return data;
	}

	static int recordCount(String name) throws Exception {
		RecordStore store = RecordStore.openRecordStore(name, true);
		int n = store.getNumRecords();
		store.closeRecordStore();
		return n;
	}

	/** Calls one of the canvas's own private methods. */
	static Object call(String name, Object... args) throws Exception {
		for (Method m : TetrisCanvas.class.getDeclaredMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
				m.setAccessible(true);
				return m.invoke(midlet.canvas, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	/** The colour of a pixel of the 176x208 layout as the phone shows it. */
	static int pixel(int x, int y) {
		TetrisCanvas c = midlet.canvas;
		Image screen = Image.createImage(c.getWidth(), c.getHeight());
		c.paint(screen.getGraphics());
		int[] rgb = new int[1];
		screen.getRGB(rgb, 0, 1, c.offsetX + x, c.offsetY + y, 1, 1);
		return rgb[0] & 0xFFFFFF;
	}

	/** Selects "New game" on a fresh start and waits for the board. */
	static TetrisCanvas newGame() throws Exception {
		TetrisCanvas c = restart();
		press(-5);
		untilState(2);
		return c;
	}
}
