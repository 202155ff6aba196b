import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * Starts the MIDlet the way the host does: MicroEmulator's headless launcher reads a JAD, makes the
 * 320×240 device, loads the game's classes through its MIDlet class loader and calls startApp.
 * Each run has an emulator of its own, so the game's static state starts fresh, while the record
 * stores live in files under the given home folder and survive into a later run.
 */
final class GameRun {

    final ClassLoader loader;
    final Class<?> app;

    private GameRun(ClassLoader loader) throws Exception {
        this.loader = loader;
        // The bridge is asked through this run's loader, so it gives this run's MIDlet. That
        // MIDlet's class holds the static fields that get and set read.
        Object midlet = loader.loadClass("org.microemu.MIDletBridge").getMethod("getCurrentMIDlet").invoke(null);
        this.app = midlet.getClass();
    }

    /** Starts a run with the JAD's usual properties and the extra "Key: value" lines given. */
    static GameRun start(File home, String... properties) throws Exception {
        home.mkdirs();
        File jad = new File(home, "mxtv.jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: MXTV,/logo.png,AppTHQMXTV\nMIDlet-Name: MXTV\nMIDlet-Vendor: MXTV\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\n"
                + "MicroEdition-Configuration: CLDC-1.1\n");
        for (String property : properties) {
            out.write(property + "\n");
        }
        out.close();
        // Set before the launch so the file-backed record stores ("--rms file") are kept under
        // this home.
        System.setProperty("user.home", home.getPath());
        URL emulator = Class.forName("org.microemu.app.Headless").getProtectionDomain().getCodeSource().getLocation();
        // Only the platform loader sits above this one, so the emulator's classes, and through it
        // the game's, load anew with fresh statics in each run rather than sharing the test
        // classpath's copies.
        ClassLoader loader = new URLClassLoader(new URL[] {emulator}, ClassLoader.getPlatformClassLoader());
        // Threads started from here inherit this run's loader as their context loader.
        Thread.currentThread().setContextClassLoader(loader);
        loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class).invoke(null,
                (Object) new String[] {"--rms", "file", "--resizableDevice", "320", "240",
                        "--appclasspath", new File("target/classes").getAbsolutePath(),
                        "--propertiesjad", jad.getPath(), "AppTHQMXTV"});
        return new GameRun(loader);
    }

    /** Starts a run and takes it to the main menu, choosing the first language if it asks. */
    static GameRun startAtMenu(File home, String... properties) throws Exception {
        GameRun game = start(home, properties);
        long end = System.currentTimeMillis() + 5000;
        // Waits up to 5 s for page 90 or page 81. Only page 90, the language choice, needs the
        // left soft key to take the first language.
        while (game.page() != 90 && game.page() != 81 && System.currentTimeMillis() < end) {
            Thread.sleep(50);
        }
        if (game.page() == 90) {
            game.press(-6);
        }
        if (!game.waitForPage(1, 20000)) {
            throw new AssertionError("no main menu, page " + game.page());
        }
        return game;
    }

    /** Moves the list cursor to the item and fires it, as a user does with the arrow keys. */
    void choose(int item) throws Exception {
        highlight(item);
        // -5 fires the highlighted item.
        press(-5);
    }

    /** Moves the list cursor to the item with the arrow keys. */
    void highlight(int item) throws Exception {
        int[] listed = (int[]) get("listItems");
        int count = getInt("listCount");
        int target = -1;
        // If the item is listed twice, the later place becomes the target.
        for (int i = 0; i < count; i++) {
            if (listed[i] == item) {
                target = i;
            }
        }
        if (target < 0) {
            throw new AssertionError("item " + item + " not listed on page " + page());
        }
        // The cursor is kept per page and indexed by the page number.
        int cursor = ((int[]) get("sceneSelection"))[page()];
        while (cursor != target) {
            // -2 moves the cursor to a later item and -1 to an earlier one. The loop only ends
            // once the cursor stands on the target.
            press(cursor < target ? -2 : -1);
            cursor = ((int[]) get("sceneSelection"))[page()];
        }
    }

    Object get(String name) throws Exception {
        // Static fields only: the receiver is null.
        return field(name).get(null);
    }

    int getInt(String name) throws Exception {
        // Any Number is accepted, so byte fields read as int too.
        return ((Number) get(name)).intValue();
    }

    /** Reads an int field of one of the game's objects, such as the clock's position. */
    int getInt(String name, Object object) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return ((Number) field.get(object)).intValue();
    }

    void set(String name, Object value) throws Exception {
        // Reflection widens but never narrows, so a byte field takes a Byte and rejects an
        // Integer.
        field(name).set(null, value);
    }

    /** Calls the static method of AppTHQMXTV with this name and number of arguments. */
    Object call(String name, Object... args) throws Exception {
        for (Method method : app.getDeclaredMethods()) {
            // The first declared method with this name and argument count is taken, so overloads
            // of equal arity cannot be told apart.
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                method.setAccessible(true);
                // Modifier.STATIC is 8. For public static, 1 | 8 = 9 and 9 % 16 = 9 >= 8, so
                // static methods get a null receiver and all others get the game's instance.
                return method.invoke(method.getModifiers() % 16 >= 8 ? null : get("instance"), args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    int page() throws Exception {
        return getInt("currentPage");
    }

    /** Presses and releases a key on the game's canvas, as the emulator's key events do. */
    void press(int key) throws Exception {
        Object canvas = get("canvas");
        Method pressed = canvas.getClass().getDeclaredMethod("keyPressed", int.class);
        Method released = canvas.getClass().getDeclaredMethod("keyReleased", int.class);
        pressed.setAccessible(true);
        released.setAccessible(true);
        pressed.invoke(canvas, key);
        // The pauses let the running game handle the key going down before the release, and the
        // release before the next key.
        Thread.sleep(150);
        released.invoke(canvas, key);
        Thread.sleep(150);
    }

    /** Presses a key and keeps it down, as a rider holding the throttle does, until release. */
    void hold(int key) throws Exception {
        keyEvent("keyPressed", key);
    }

    /** Lets go of a key that hold pressed. */
    void release(int key) throws Exception {
        keyEvent("keyReleased", key);
    }

    private void keyEvent(String event, int key) throws Exception {
        Object canvas = get("canvas");
        Method method = canvas.getClass().getDeclaredMethod(event, int.class);
        method.setAccessible(true);
        // No pause here: hold and release return at once, so a caller can poll the game between
        // them.
        method.invoke(canvas, key);
    }

    /** Waits up to the given time for the game to show the page; true once it does. */
    boolean waitForPage(int page, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (page() == page) {
                return true;
            }
            Thread.sleep(50);
        }
        // One last check after the deadline, so a page shown as time runs out still counts and a
        // zero wait still looks once.
        return page() == page;
    }

    /** Ends the run as the host does when the user closes the MIDlet. */
    void stop() throws Exception {
        Method destroy = app.getDeclaredMethod("destroyApp", boolean.class);
        destroy.setAccessible(true);
        destroy.invoke(get("instance"), true);
    }

    private Field field(String name) throws Exception {
        Field field = app.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    static File tempHome(String name) throws IOException {
        // createTempFile reserves a unique name. Deleting the file frees that name so start can
        // make a folder there.
        File home = File.createTempFile("mxtv-" + name, "");
        home.delete();
        return home;
    }
}
