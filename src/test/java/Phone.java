import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The game on MicroEmulator's windowless launcher, as the phone runs it. The MIDlet's classes are
 * a separate copy loaded by MicroEmulator's MIDletClassLoader: GameUtil is reached by reflection.
 */
public final class Phone {
    /**
     * Key codes of the emulated keypad. Digit keys are sent as their char codes, for example '3'.
     */
    public static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final long TIMEOUT = 30000;

    /** The game started last. */
    private static Phone last;

    /** GameUtil as the MIDlet's class loader has it. */
    public final Class<?> game;

    private Phone(Class<?> game) {
        this.game = game;
    }

    /** Ends any running game, then starts GameMIDlet fresh, with empty record stores. */
    public static Phone start() throws Exception {
        return start(false);
    }

    /**
     * Ends any running game, then starts GameMIDlet fresh and returns once its canvas exists.
     * keepSaves: the record stores of the previous start stay; otherwise they start empty (each
     * emulator start has its own in-memory stores, and nothing is kept on disk).
     */
    public static Phone start(boolean keepSaves) throws Exception {
        return start(keepSaves, null);
    }

    /**
     * As start(keepSaves); beforeStart, if given, runs with the MIDlet's own class loader once the
     * MIDlet object exists and before its startApp builds the canvas (e.g. to switch on a
     * stand-in with its own static call).
     */
    public static Phone start(boolean keepSaves, Consumer<ClassLoader> beforeStart) throws Exception {
        Object old = MIDletBridge.getCurrentMIDlet();
        // Stores are carried over only when a previous MIDlet exists to take them from.
        RecordStoreManager saves = keepSaves && old != null ? MIDletBridge.getRecordStoreManager() : null;
        // Ends the last game's loop, which then calls notifyDestroyed and the emulator shows its
        // launcher. A loop whose MIDlet has already ended (notifyDestroyed from inside the loop)
        // still runs, and its late notifyDestroyed would end the next MIDlet: it ends here too.
        if (last != null) last.set("quitState", -1);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement e : t.getStackTrace()) {
                // Each game loop thread is given up to TIMEOUT to finish.
                if (e.getClassName().equals("GameUtil") && e.getMethodName().equals("run")) t.join(TIMEOUT);
            }
        }
        until("old game ends", () -> MIDletBridge.getCurrentMIDlet() == null
                || !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMIDlet"));
        // Headless.main, with the previous stores put back before the MIDlet starts.
        File jad = new File(Phone.class.getResource("/game.jad").toURI());
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        // Headless builds its emulator in its constructor. It is used in place of Headless.main so
        // the stores can be set before the MIDlet starts.
        Common emulator = (Common) f.get(new Headless());
        emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "--device", "org/microemu/device/large/device.xml",
                "--propertiesjad", jad.getPath(), "GameMIDlet")), null, J2SEDevice.class);
        if (saves != null) emulator.setRecordStoreManager(saves);
        Contexts contexts = Contexts.install();
        // Cleared so that a failure from an earlier start does not carry over.
        contexts.failure = null;
        contexts.hook = beforeStart;
        try {
            emulator.initMIDlet(true);
        } finally {
            // Cleared even if initMIDlet throws, so a later start never runs this hook.
            contexts.hook = null;
        }
        // A hook failure is caught inside MicroEmulator's put call, so it is thrown here.
        if (contexts.failure != null) throw contexts.failure;
        Object midlet = MIDletBridge.getCurrentMIDlet();
        if (!midlet.getClass().getName().equals("GameMIDlet")) {
            throw new AssertionError("started " + midlet.getClass().getName());
        }
        // The test resources join the MIDlet's class path, as if they were in the jar.
        MIDletClassLoader loader = (MIDletClassLoader) midlet.getClass().getClassLoader();
        // The directory of game.jad holds the test resources.
        loader.addURL(jad.getParentFile().toURI().toURL());
        Phone p = new Phone(loader.loadClass("GameUtil"));
        // instance is set after the canvas exists, so the wait is on it.
        until("GameUtil.instance", () -> p.get("instance") != null);
        last = p;
        return p;
    }

    /**
     * MIDletBridge's map of MIDlet contexts: the MIDlet's constructor registers itself there, after
     * MicroEmulator has loaded its class and before startApp runs, so a hook can run then.
     */
    private static final class Contexts extends WeakHashMap<Object, Object> {
        volatile Consumer<ClassLoader> hook;
        volatile RuntimeException failure;

        static Contexts install() throws Exception {
            Field f = MIDletBridge.class.getDeclaredField("midletContexts");
            f.setAccessible(true);
            // Installed once. Contexts already registered are copied over so none is lost.
            if (!(f.get(null) instanceof Contexts)) {
                Contexts c = new Contexts();
                c.putAll((Map<?, ?>) f.get(null));
                f.set(null, c);
            }
            return (Contexts) f.get(null);
        }

        @Override
        public Object put(Object midlet, Object context) {
            Consumer<ClassLoader> h = hook;
            if (h != null && midlet != null && midlet.getClass().getName().equals("GameMIDlet")) {
                // Cleared before it runs, so it runs once even if put is called again.
                hook = null;
                try {
                    h.accept(midlet.getClass().getClassLoader());
                } catch (RuntimeException e) {
                    // Kept for start to throw, so the registration below still happens.
                    failure = e;
                }
            }
            return super.put(midlet, context);
        }
    }

    /** Polls the condition until it holds; fails after TIMEOUT. */
    public static void until(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            // Polls every 2 ms.
            Thread.sleep(2);
        }
    }

    private Field field(String name) throws Exception {
        Field f = game.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A GameUtil field, static or of GameUtil.instance. */
    public Object get(String name) throws Exception {
        Field f = field(name);
        // instance is read on each call, so a restarted game's new instance is used.
        return f.get(Modifier.isStatic(f.getModifiers()) ? null : field("instance").get(null));
    }

    public int getInt(String name) throws Exception {
        Object v = get(name);
        // Booleans read as 1 and 0, so await works on them as well.
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    /** Sets a GameUtil field; an int value is narrowed to the field's type (byte, short). */
    public void set(String name, Object value) throws Exception {
        Field f = field(name);
        // Field.set does not narrow, so an Integer is cast here for byte and short fields.
        if (value instanceof Integer && f.getType() == byte.class) value = (byte) (int) (Integer) value;
        if (value instanceof Integer && f.getType() == short.class) value = (short) (int) (Integer) value;
        f.set(Modifier.isStatic(f.getModifiers()) ? null : field("instance").get(null), value);
    }

    /** Waits until a numeric GameUtil field has the value. */
    public void await(String name, int value) throws Exception {
        until(name + " == " + value, () -> getInt(name) == value);
    }

    /** Calls a GameUtil method (any access) by name and argument count, on instance if not static. */
    public Object call(String name, Object... args) throws Exception {
        for (Method m : game.getDeclaredMethods()) {
            // The first method with this name and argument count wins; overloads of equal count
            // are not told apart.
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                // A method handle, not Method.invoke: after 15 calls Method.invoke makes an accessor
                // class under the MIDlet's class loader, which cannot load the JDK's base for it.
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                if (!Modifier.isStatic(m.getModifiers())) h = h.bindTo(get("instance"));
                try {
                    return h.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    // Exceptions and errors pass through unchanged; any other Throwable is
                    // wrapped.
                    throw e;
                } catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            }
        }
        throw new NoSuchMethodException("GameUtil." + name + "/" + args.length);
    }

    /** Waits until the game has painted n more frames. */
    public void frames(int n) throws Exception {
        // Counted from now, so n frames are painted after the call.
        int end = getInt("frameCount") + n;
        until(n + " frames", () -> getInt("frameCount") >= end);
    }

    public void hold(int code) throws Exception {
        // Delivered through the display, as the emulator's keypad would deliver it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public void release(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Presses a key and holds it for two frames, so the game's once-a-frame read sees it. */
    public void press(int code) throws Exception {
        hold(code);
        frames(2);
        release(code);
        // A press takes three frames in all.
        frames(1);
    }

    /** Stops the game loop (paint returns at once) until the result is closed. */
    public AutoCloseable freeze() throws Exception {
        set("suspended", true);
        int[] last = {-1};
        // At most one paint started before the flag was set; wait until no frame is counted.
        until("frozen", () -> {
            int now = getInt("frameCount");
            // Frozen once the count has not moved over a 150 ms wait and no paint is running.
            boolean still = now == last[0] && getInt("paintBusy") == 0;
            last[0] = now;
            Thread.sleep(150);
            return still;
        });
        // Closing the result clears suspended, and the loop paints again.
        return () -> set("suspended", false);
    }

    /** The phone's 240x320 screen as last painted; null before the first paint. */
    public static BufferedImage screen() {
        Object img = DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage();
        return img == null ? null : (BufferedImage) ((J2SEMutableImage) img).getImage();
    }

    public static int pixel(int x, int y) {
        BufferedImage s = screen();
        // 0 before the first paint, otherwise RGB without alpha.
        return s == null ? 0 : s.getRGB(x, y) & 0xFFFFFF;
    }

    /** How many pixels of the region differ from the colour at (bx, by), the background. */
    public static int drawn(int x, int y, int w, int h, int bx, int by) {
        BufferedImage s = screen();
        if (s == null) return 0;
        // The whole ARGB value is compared, alpha included.
        int bg = s.getRGB(bx, by), n = 0;
        for (int j = y; j < y + h; j++) {
            for (int i = x; i < x + w; i++) {
                if (s.getRGB(i, j) != bg) n++;
            }
        }
        return n;
    }
}
