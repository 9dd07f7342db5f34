/*
 * Downloads a slide list as XML, caches each slide image in one of 15 numbered record stores plus
 * one store for the list, and slides the current image horizontally across the screen. configure
 * builds the request URL and calls start, which launches two threads: a preloader that runs
 * refresh once, and a poller that waits on lock and moves cursor as requests build up in
 * pendingCount. The painting side calls draw, which runs the phase machine in advanceAnimation;
 * when a slide has left the screen, tick calls requestUpdate, and this wakes the poller to load
 * the next item. All state is shared through static fields; items guards the list and the request
 * counter, and state is -1 stopped, 0 loading, 1 showing, 2 nothing to show.
 */
package com.jalrorel.game.zumzum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import org.kxml2.io.KXmlParser;

public final class SlideshowLoader implements Runnable {

    // drawing state
    private static volatile GameImage slideImage = null;
    private static volatile String link = null;
    /**
     * True once the poller has loaded the image at cursor; requestUpdate clears it, and while it
     * is false draw shows nothing.
     */
    private static volatile boolean ready = false;
    /**
     * Animation phase: 0 idle, 1 holding in the centre, 2 sliding in, 3 sliding out.
     */
    private static int phase = 0;
    /**
     * x, y, width and height of the image relative to the origin; only the entry at axis moves. It
     * is also the monitor advanceAnimation holds.
     */
    private static final int[] rect = new int[] { 0, 0, 0, 0 };
    private static int originX = 0, originY = 0;
    private static long lastEventTime = 0;
    /**
     * step grows with elapsed, so each slide speeds up as it moves.
     */
    private static long step = 0, elapsed = 0;
    /**
     * target is where the current movement stops; endTarget is just past the right edge of the
     * screen.
     */
    private static int target = 0, endTarget = 0;
    private static int axis = 0;
    private static boolean forward = false;
    private static String requestUrl = null;
    private static String storePath = null;
    private static int screenWidth = 0, screenHeight = 0;
    /**
     * Width and height from the slideshow element; they stay -1 when the attributes are missing or
     * not numbers.
     */
    private static final int[] size = new int[] { -1, -1 };
    /**
     * -1 stopped, 0 loading, 1 items to show, 2 nothing to show. setState never moves it away from
     * -1; only start does.
     */
    private static int state = -1;
    private static volatile boolean running = false;
    /**
     * Slide advances requested but not yet applied by the poller; it changes only while items is
     * held.
     */
    private static volatile int pendingCount = 0;
    private static final Object lock = new Object();
    /**
     * Index into items of the shown slide; -1 makes the first advance land on 0.
     */
    private static int cursor = -1;
    /**
     * Rows of String[4]: game id, link, record slot, timestamp. The list is also the monitor for
     * pendingCount and cursor updates.
     */
    private static final Vector items = new Vector();
    /**
     * Keeps start from launching a second preloader until configure clears it.
     */
    private static boolean started = false;
    private static boolean loaded = false;
    private static final Object preloadLock = new Object();
    /**
     * Each thread body runs while holding its lock, so start cannot set running for a new poller
     * until any old pollLoop has returned.
     */
    private static final Object pollLock = new Object();
    /**
     * While true, slides move twice as fast and leave the screen instead of holding; hide and show
     * toggle it.
     */
    private static boolean hidden = true;
    /**
     * Makes phaseIdle start a slide at once instead of waiting out the 2 s delay.
     */
    private static boolean dirty = false;

    /**
     * Chooses which body run executes.
     */
    private boolean preload = false;

    public static final synchronized int getState() {
        return state;
    }

    // Stores the data in the first empty image slot and returns the slot number.
    private static int storeRecord(byte[] data) throws Exception {
        // Slots 0 to 14 are tried in order; a slot is free when its store is empty. Example: with
        // slots 0 and 1 in use, the data goes to storePath + "i2" and 2 is returned. If no slot is
        // free, the exception reaches the catch in refresh, which clears the whole cache.
        for (int slot = 0; slot < 15; slot++) {
            RecordStore rs = RecordStore.open(storePath + "i" + slot, true);
            if (rs.getCount() == 0) {
                rs.append(data, 0, data.length);
                return slot;
            }
        }
        throw new Exception();
    }

    public static String linkAt(int cursorX, int cursorY) {
        try {
            // A link is returned only while showing, with the image loaded, a non-blank link and a
            // phase other than idle.
            if (getState() == 1
                && ready && link != null && link.trim().length() > 0
                && phase != 0) {
                // Edges count as inside. Example: origin (0, 10) and rect (20, 0, 100, 50) match x
                // from 20 to 120 and y from 10 to 60.
                if (cursorX >= rect[0] + originX && cursorX <= rect[0] + originX + rect[2]
                    && cursorY >= rect[1] + originY && cursorY <= rect[1] + originY + rect[3]) {
                    return link;
                }
            }
        } catch (Exception ignored) {}
        return null;
    }

    public static final void draw(GameGraphics g) {
        // advanceAnimation also advances the animation, so each call to draw moves the slide one
        // step.
        if (!advanceAnimation()) return;
        try {
            g.drawImage(slideImage, rect[0] + originX, rect[1] + originY, 20);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static final void configure(String url, String path, int width, int height, int port, int prod, int ox, int oy) {
        screenWidth = width;
        screenHeight = height;
        requestUrl = url != null ? url : new String(DEFAULT_REQUEST_URL);
        // Width is capped at 320, and "?" or "&" is chosen by whether the URL already has a query.
        // Example: a URL without "?" on a 480 px screen gets "?width=320&port=...&prod=...".
        requestUrl += (requestUrl.indexOf("?") == -1 ? "?" : "&") + "width=" + Math.min(screenWidth, 320);
        requestUrl += "&port=" + port;
        requestUrl += "&prod=" + prod;
        storePath = path;
        originX = ox;
        originY = oy;
        // Clearing started lets start launch a fresh preloader for the new URL.
        synchronized (items) {
            items.removeAllElements();
            started = false;
            loaded = false;
        }
        // start does nothing unless state is -1, so a running loader must be reset before
        // configure takes effect.
        start();
    }

    /**
     * Character codes of the default request URL, turned into a String by configure when url is
     * null.
     */
    private static final byte[] DEFAULT_REQUEST_URL = {
        104, 116, 116, 112, 58, 47, 47, 119, 97, 112, 46, 104, 101, 114, 111, 99, 114, 97,
        102, 116, 46, 99, 111, 109, 47, 101, 120, 116, 101, 114, 110, 97, 108, 47, 97, 112,
        105, 47, 103, 101, 116, 95, 115, 108, 105, 100, 101, 115, 104, 111, 119
    };

    // Serialize items into a record in the store.
    // Layout: int count, then for each item: UTF game id, UTF link (stored empty), UTF record slot, UTF timestamp
    private static void saveItems(Vector src) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(baos);
        int n = src.size();
        out.writeInt(n);
        for (int i = 0; i < n; i++) {
            String[] arr = (String[]) src.elementAt(i);
            for (int j = 0; j < arr.length; j++) {
                // Index 1, the link, is written empty; refresh matches rows by game id, timestamp
                // and slot, and the link comes from the remote row.
                out.writeUTF(j != 1 ? arr[j] : "");
            }
        }
        baos.flush();
        byte[] data = baos.toByteArray();
        baos.close();
        // The list store is deleted first so it holds a single record, which readBytes(-1) reads
        // back as record 1.
        deleteRecord(-1);
        RecordStore rs = RecordStore.open(storePath, true);
        rs.append(data, 0, data.length);
    }

    // Decode the image of the entry at index n and set link and image.
    // Returns true if successful; on exception the partial result is left in the globals.
    private static boolean loadItem(int n) {
        try {
            if (items.size() <= n) return false;
            String[] meta = (String[]) items.elementAt(n);
            // meta[2] holds the slot number as text, as written by refresh.
            byte[] data = readBytes(Integer.parseInt(meta[2]));
            slideImage = GameImage.decode(data, 0, data.length);
            link = meta[1];
            return slideImage != null && link != null;
        } catch (Exception e) {
            return false;
        }
    }

    // Moves the image one step toward the target; on arrival either holds it (hold)
    // or ends the slide and requests the next one.
    // Returns true if drawing should continue (show image), false otherwise.
    private static final boolean tick(boolean hold) {
        // step is computed before elapsed grows. Example, visible: elapsed 0, 5, 10, 15 gives
        // steps 3, 3, 4, 4.
        step = 3 + elapsed / 10;
        elapsed += 5;
        if (hidden) elapsed += 5;
        rect[axis] = (int) (rect[axis] + (forward ? step : -step));
        // Keep moving until the target is reached or passed in the current direction.
        if (!(forward && rect[axis] >= target) && !(!forward && rect[axis] <= target)) {
            return true;
        }
        lastEventTime = System.currentTimeMillis();
        // The position is snapped to the target, except when a hidden slide reaches its hold
        // point; it then goes straight on to slide out.
        if (!hold || !hidden) {
            rect[axis] = target;
        }
        if (hold) {
            phase = 1;
            // When hidden, phaseWait starts the exit at once instead of holding.
            if (hidden) phaseWait();
        } else {
            phase = 0;
            // The slide has left the screen, so the next one is requested and this frame is not
            // drawn.
            requestUpdate();
            return false;
        }
        return true;
    }

    // HTTP request; returns the response body on status 200, else null.
    private static byte[] fetch(String url, String method, byte[] body) throws Exception {
        TextChannel con = null;
        DataInputStream in = null;
        try {
            con = (TextChannel) ConnectionFactory.openConnection(url, 3);
            con.setRequestMethod(method);
            if (method == "POST") {
                con.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            }
            con.setRequestProperty("Connection", "close");
            if (body != null) {
                DataOutputStream out = con.openOutputStream();
                out.write(body);
                out.close();
            }
            // Any status but 200 gives null instead of an exception.
            if (con.getResponseCode() != 200) {
                return null;
            }
            int contentLength = (int) con.getLength();
            in = con.openDataInput();
            // A length of -1 means unknown, so bytes are read one at a time until end of stream; a
            // length of 0 falls through to null.
            if (contentLength < 0) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);
                for (int b = in.read(); b >= 0; b = in.read()) {
                    dos.write(b);
                }
                return bos.toByteArray();
            } else if (contentLength > 0) {
                byte[] buf = new byte[contentLength];
                in.readFully(buf);
                return buf;
            }
            return null;
        } finally {
            // Both the stream and the connection are closed, whether the method returns or throws.
            if (in != null) in.close();
            if (con != null) con.close();
        }
    }

    public static final void reset() {
        // Also stops the poller: running is cleared and wake lets a waiting pollLoop return. Items
        // and the cache are kept.
        setState(-1);
        running = false;
        pendingCount = 0;
        cursor = -1;
        ready = false;
        slideImage = null;
        link = null;
        phase = 0;
        lastEventTime = 0;
        hidden = true;
        dirty = false;
        wake();
    }

    // Fetch the remote list, diff with locally stored list, download new images.
    private static void refresh(boolean resetStore) {
        try {
            Vector remote = parseSlides();
            // When the fetch fails or the list is empty, the cache and items are left as they
            // were.
            if (remote == null) return;
            Vector local = readStored();
            // A missing or unreadable list store is treated like a reset, so image slots it no
            // longer describes are deleted.
            if (resetStore || local == null) {
                synchronized (items) {
                    deleteAll();
                    items.removeAllElements();
                    local = null;
                }
            }
            // items present in remote but not locally => need download
            Vector pending = new Vector();
            for (int i = 0; i < remote.size(); i++) {
                String[] r = (String[]) remote.elementAt(i);
                boolean found = false;
                if (local != null) {
                    for (int j = 0; j < local.size(); j++) {
                        try {
                            String[] stored = (String[]) local.elementAt(j);
                            // A row is reused when game id and timestamp match and its slot is
                            // valid; its slot number then replaces the src URL in the remote row.
                            if (stored[0].equals(r[0]) && stored[3].equals(r[3])
                                && Integer.parseInt(stored[2]) >= 0) {
                                r[2] = stored[2];
                                found = true;
                                break;
                            }
                        } catch (Exception ignored) {}
                    }
                }
                if (found) {
                    synchronized (items) {
                        items.addElement(r);
                        // Saving after each addition keeps the stored list in step with the image
                        // slots on disk.
                        saveItems(items);
                        // The first usable item moves loading to showing and asks for the first
                        // slide.
                        if (getState() == 0) {
                            setState(1);
                            requestUpdate();
                            dirty = true;
                        }
                    }
                } else {
                    pending.addElement(r);
                }
            }
            // drop orphaned records
            for (int i = 0; i < 15; i++) {
                boolean orphan = true;
                // At this point items holds only reused rows, so slots of changed or removed
                // slides count as orphans and are freed for the downloads below.
                for (int j = 0; j < items.size(); j++) {
                    if (i == Integer.parseInt(((String[]) items.elementAt(j))[2])) {
                        orphan = false;
                        break;
                    }
                }
                if (orphan) {
                    synchronized (items) {
                        deleteRecord(i);
                    }
                }
                Thread.yield();
            }
            // download and store missing images
            for (int i = 0; i < pending.size(); i++) {
                String[] item = (String[]) pending.elementAt(i);
                byte[] data = null;
                // Each image gets two tries; an item whose download still fails is skipped.
                for (int attempt = 0; attempt < 2; attempt++) {
                    try {
                        data = fetch(item[2], "GET", null);
                        if (data != null) break;
                    } catch (Exception ex) {
                        Thread.yield();
                    }
                }
                if (data == null) continue;
                // From here on, item[2] holds the slot number and no longer the src URL.
                item[2] = "" + storeRecord(data);
                synchronized (items) {
                    items.addElement(item);
                    saveItems(items);
                    if (getState() == 0) {
                        setState(1);
                        requestUpdate();
                        dirty = true;
                    }
                }
                Thread.yield();
            }
        } catch (Exception ex) {
            synchronized (items) {
                deleteAll();
                items.removeAllElements();
                ex.printStackTrace();
            }
        }
    }

    // Read a record from the store. A negative index selects the item list store (no suffix).
    private static byte[] readBytes(int index) throws Exception {
        // Each store holds one record, so record 1 is the first and only one.
        return RecordStore.open(storePath + (index >= 0 ? "i" + index : ""), false).readRecord(1);
    }

    public static final void hide() {
        hidden = true;
    }

    private static void deleteRecord(int index) {
        try {
            RecordStore.delete(storePath + (index >= 0 ? "i" + index : ""));
        } catch (Exception ignored) {}
    }

    public static final void show() {
        if (hidden) {
            // Marking dirty lets phaseIdle start a slide without the 2 s delay.
            dirty = true;
            hidden = false;
        }
    }

    private static synchronized void setState(int val) {
        // Once stopped, the loader stays at -1 until start runs again.
        if (state != -1) state = val;
    }

    private static void start() {
        if (state == -1) {
            // Clears display state left from an earlier run before the threads start.
            reset();
            state = 0;
            if (!started) {
                started = true;
                new Thread(new SlideshowLoader(true)).start();
                Thread.yield();
            }
            // Blocks until any earlier poller has released pollLock.
            synchronized (pollLock) {
                running = true;
            }
            new Thread(new SlideshowLoader(false)).start();
            Thread.yield();
        }
    }

    private static void requestUpdate() {
        // Hides the image until the poller has loaded the next one; the new lastEventTime restarts
        // the idle delay.
        ready = false;
        lastEventTime = System.currentTimeMillis();
        synchronized (items) {
            // Incremented under items because the poller reads and decrements it while holding
            // items.
            pendingCount++;
        }
        wake();
    }

    // Drive the animation state machine. Holds rect monitor while advancing state.
    private static boolean advanceAnimation() {
        boolean result;
        // Animation runs only in state 1; any other state draws nothing.
        if (state == 1) {
            synchronized (rect) {
                try {
                    switch (phase) {
                    case 0:
                        result = phaseIdle();
                        break;
                    case 1:
                        result = phaseWait();
                        break;
                    case 2:
                        result = tick(true);
                        break;
                    case 3:
                        result = tick(false);
                        break;
                    default:
                        result = false;
                        break;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    result = false;
                }
            }
        } else {
            result = false;
        }
        // The image is drawn only if it is also loaded, whatever the phase says.
        return result && ready;
    }

    private static final boolean phaseIdle() {
        // Waits 2000 ms after the last event unless dirty is set; Math.abs also covers a clock
        // that goes backwards.
        if (Math.abs(System.currentTimeMillis() - lastEventTime) < 2000 && !dirty) return false;
        if (!ready || hidden) return false;
        dirty = false;
        initScroll();
        elapsed = 0;
        phase = 2;
        return true;
    }

    private static final boolean phaseWait() {
        // && binds tighter than ||, so a single item stays centred until hidden, while several
        // items change after 7 s.
        if (Math.abs(System.currentTimeMillis() - lastEventTime) >= 7000 && items.size() > 1 || hidden) {
            target = endTarget;
            // When hidden, the speed built up so far is kept for the exit.
            if (!hidden) elapsed = 0;
            forward = true;
            phase = 3;
        }
        return true;
    }

    private static final void initScroll() {
        rect[2] = slideImage.getWidth();
        rect[3] = slideImage.getHeight();
        axis = 0;
        // Starts one pixel past the left edge. Example: with a 240 px screen and a 100 px image, x
        // goes from -101 to 70, then to 241.
        rect[0] = -(rect[2] + 1);
        rect[1] = 0;
        endTarget = screenWidth + 1;
        forward = true;
        // The minus binds tighter than >>, giving (screenWidth - width) / 2.
        target = screenWidth - rect[2] >> 1;
    }

    private static void wake() {
        synchronized (lock) {
            // Only the poller waits on lock, so notify wakes it.
            lock.notify();
        }
        Thread.yield();
    }

    // Fetch and parse the slide list; returns null when it is empty or on failure.
    private static Vector parseSlides() {
        try {
            byte[] xml = fetch(requestUrl, "GET", null);
            if (xml == null) return null;
            KXmlParser parser = new KXmlParser();
            parser.setInput(new InputStreamReader(new ByteArrayInputStream(xml)));
            Vector slides = new Vector();
            String[] current = null;
            int eventType;
            // Pull parser events: 1 end of document, 2 start tag, 3 end tag.
            while ((eventType = parser.next()) != 1) {
                if (eventType == 2) {
                    if ("slideshow".equals(parser.getName())) {
                        try {
                            size[0] = Integer.parseInt(parser.getAttributeValue(null, "width"));
                            size[1] = Integer.parseInt(parser.getAttributeValue(null, "height"));
                        } catch (Exception ignored) {}
                    } else if ("slide".equals(parser.getName())) {
                        // The attribute order matches the row layout of items.
                        current = new String[] {
                            parser.getAttributeValue(null, "game_id"),
                            parser.getAttributeValue(null, "link"),
                            parser.getAttributeValue(null, "src"),
                            parser.getAttributeValue(null, "timestamp")
                        };
                    }
                } else if (eventType == 3 && "slide".equals(parser.getName()) && current != null) {
                    // A row is added only when its slide element closes.
                    slides.addElement(current);
                    current = null;
                }
            }
            if (slides.size() > 0) return slides;
        } catch (Exception ignored) {}
        return null;
    }

    // Read the stored metadata record; returns a Vector of String[4] or null.
    private static Vector readStored() {
        try {
            byte[] data = readBytes(-1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int n = in.readInt();
            // A count of zero or less gives null, the same as a missing store.
            if (n > 0) {
                Vector result = new Vector(n);
                for (int i = 0; i < n; i++) {
                    String[] row = new String[4];
                    for (int j = 0; j < row.length; j++) {
                        row[j] = in.readUTF();
                    }
                    result.addElement(row);
                }
                in.close();
                return result;
            }
        } catch (Exception ignored) {}
        return null;
    }

    private static final void deleteAll() {
        // Index -1 is the list store; 0 to 14 are the image slots.
        for (int i = -1; i < 15; i++) {
            deleteRecord(i);
        }
    }

    // Preloader thread body: refresh the cache and signal ready.
    private static void preloadAll() {
        refresh(false);
        // State 2 means nothing could be cached or downloaded. setState leaves a stopped loader
        // unchanged.
        setState(items.size() > 0 ? 1 : 2);
        loaded = true;
    }

    // Polling thread body: waits for lock signals and advances the display cursor.
    private static void pollLoop() {
        synchronized (items) {
            // While the preloader is still running or items exist, the first slide is requested;
            // otherwise there is nothing to show.
            if (!loaded || items.size() >= 1) {
                if (getState() == 0 && items.size() > 0) {
                    setState(1);
                }
                // When refresh has already made a request, pendingCount is non-zero and no second
                // one is added.
                if (getState() == 1 && pendingCount == 0) {
                    requestUpdate();
                    dirty = true;
                }
            } else {
                setState(2);
            }
        }
        int failures = 0;
        while ((state == 0 || state == 1) && running) {
            synchronized (lock) {
                if (pendingCount <= 0) {
                    try {
                        lock.wait();
                        // reset clears running and then notifies, and this check lets the thread
                        // end.
                        if (!running) return;
                    } catch (InterruptedException ignored) {}
                }
            }
            synchronized (items) {
                if (pendingCount > 0) {
                    ready = false;
                    // Several requests become a single move with wrap-around. Example: with 3
                    // items, cursor 2 and 2 pending, the cursor goes to 0 and then 1.
                    while (pendingCount > 0) {
                        if (++cursor >= items.size()) {
                            cursor = 0;
                        }
                        pendingCount--;
                    }
                    // An item that cannot be loaded is skipped for the next one, until every item
                    // has failed in a row; the loop then waits for the next request.
                    if (loadItem(cursor)) {
                        failures = 0;
                        if (pendingCount <= 0) {
                            ready = true;
                        }
                    } else if (++failures < items.size()) {
                        pendingCount++;
                    }
                }
            }
            Thread.yield();
        }
    }

    /**
     * Private constructor; only start creates instances.
     */
    private SlideshowLoader(boolean isPreloader) {
        preload = isPreloader;
    }

    @Override
    public final void run() {
        if (preload) {
            // The lock is held for the whole body, which is what start waits on.
            synchronized (preloadLock) {
                preloadAll();
            }
        } else {
            synchronized (pollLock) {
                pollLoop();
            }
        }
    }
}
