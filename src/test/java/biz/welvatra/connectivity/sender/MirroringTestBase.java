package biz.welvatra.connectivity.sender;

import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.After;
import receiver.Receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The app on the host with receiver stand-ins as its peers. */
public abstract class MirroringTestBase {
    protected final Host host = new Host();
    private final List<Receiver> receivers = new ArrayList<>();

    protected Receiver receiver(String name, int port, String pin) throws IOException {
        Receiver receiver = new Receiver(name, port, pin, System.out);
        receivers.add(receiver);
        return receiver;
    }

    /** Receivers go first, and the app settles, so no connection of this test outlives it. */
    @After
    public void tearDown() throws IOException {
        try {
            for (Receiver receiver : receivers) {
                receiver.close();
            }
            host.run(1500);
        } finally {
            host.close();
        }
    }

    /** Starts the app, skips the first-start tutorial and waits for the list to hold count rows. */
    protected MainActivity showList(int count) {
        host.launch();
        host.top().findViewById(R.id.text_view_skip).performClick();
        host.run(100);
        MainActivity main = (MainActivity) host.top();
        host.runUntil(count + " receivers listed", 10000, () -> rows(main).size() == count);
        return main;
    }

    protected static RecyclerView list(MainActivity main) {
        return main.findViewById(R.id.recycler_view);
    }

    protected static List<String> rows(MainActivity main) {
        List<String> names = new ArrayList<>();
        RecyclerView list = list(main);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.receiver_name)).getText().toString());
        }
        return names;
    }

    protected void tap(MainActivity main, String name) {
        list(main).getChildAt(rows(main).indexOf(name)).performClick();
        host.run(300);
    }

    /** Shows the list, taps the receiver and waits for the connected screen. */
    protected ConnectedActivity connect(Receiver receiver) throws InterruptedException {
        MainActivity main = showList(1);
        tap(main, receiver.name);
        host.runUntil("connected screen", 10000, () -> host.top() instanceof ConnectedActivity);
        await(receiver, "AV CONNECT video");
        return (ConnectedActivity) host.top();
    }

    /** Runs the app until the receiver reports an event that starts with prefix, and returns it. */
    protected String await(Receiver receiver, String prefix) {
        String[] found = new String[1];
        host.runUntil("receiver event " + prefix, 10000, () -> {
            for (String e; (e = receiver.events.poll()) != null; ) {
                if (e.startsWith(prefix)) {
                    found[0] = e;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    protected void waitFor(String what, java.util.function.BooleanSupplier condition) {
        host.runUntil(what, 10000, condition);
    }

    protected static void assertShows(android.app.Activity activity, String text) {
        List<String> texts = Host.texts(activity.getWindow().getDecorView());
        assertTrue(texts + " shows " + text, texts.contains(text));
    }
}
