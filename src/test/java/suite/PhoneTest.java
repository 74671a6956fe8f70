package suite;

import org.junit.After;
import org.junit.Before;

/** Each test on a phone that never ran the suite, with the stub server up; both end after it. */
public abstract class PhoneTest {

    protected Phone phone;

    @Before
    public void freshPhoneAndServer() throws Exception {
        Phone.wipeRecordStores();
        Phone.startServer();
    }

    @After
    public void stop() throws Exception {
        if (phone != null) {
            phone.exit();
        }
        Phone.stopServer();
    }
}
