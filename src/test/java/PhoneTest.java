import org.junit.After;
import org.junit.Before;

/** Each test starts the program afresh, with an empty record store, and closes it after. */
public abstract class PhoneTest {
    /**
     * Wiped before construction, so every test's Phone opens on an empty record store.
     */
    Phone phone;

    @Before
    public void start() throws Exception {
        Phone.wipe();
        phone = new Phone();
    }

    @After
    public void stop() throws Exception {
        phone.close();
    }
}
