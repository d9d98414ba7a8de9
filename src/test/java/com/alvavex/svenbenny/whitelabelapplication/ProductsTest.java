/*
 * Tests product handling under Robolectric by driving the app's managers directly or through bus
 * events, then checking what was posted on the bus or stored. setUp runs tearDown first, then
 * initializes ServicePlusManager. It waits for one postDownloadComplete answer, takes new
 * IssueManager and BillingManager instances and registers the test on the bus. local() writes
 * issue folders for the tests to load. onEvent records every posted object, and posted() filters
 * that record by type. Asynchronous work is waited for by polling a condition while draining the
 * main looper.
 */
package com.alvavex.svenbenny.whitelabelapplication;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Looper;
import android.widget.*;

import com.alvavex.svenbenny.applib.database.IssueStore;
import com.alvavex.svenbenny.applib.events.LoadNewMIBEvent;
import com.alvavex.svenbenny.serviceplus.ServicePlusManager;
import com.alvavex.svenbenny.serviceplus.events.ServicePlusGetLibraryCompleteEvent;
import com.alvavex.svenbenny.serviceplus.pojos.*;
import com.alvavex.svenbenny.store.*;
import com.alvavex.svenbenny.whitelabelapplication.events.*;
import com.ironlifemag.ironlife.R;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.File;
import java.nio.file.Files;
import java.lang.reflect.Field;
import java.util.*;
import java.util.concurrent.*;
import java.util.stream.Collectors;

/** Products, billing glue and the issue store, run through the app's managers. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    /**
     * Copy-on-write, so an add from another thread while posted() streams over the list cannot
     * throw ConcurrentModificationException.
     */
    final List<Object> events = new CopyOnWriteArrayList<>();
    Context ctx;
    IssueManager im;
    BillingManager bm;

    /** Fresh event bus and singletons; Service Plus started and idle (no server needed). */
    @Before
    public void setUp() throws Exception {
        // Clears singletons and billing left by an earlier test in the same JVM before any of them
        // is used again.
        tearDown();
        ctx = RuntimeEnvironment.getApplication();
        ServicePlusManager.INSTANCE.init(ctx, "", "", "", "", ctx.getString(R.string.service_plus_url));
        // Both callbacks count down, so the latch opens on success and on failure alike.
        CountDownLatch idle = new CountDownLatch(1);
        ServicePlusManager.INSTANCE.postDownloadComplete(0, 0, new AsyncCallback<Void>() {
            public void onError(Exception e) { idle.countDown(); }
            public void onSuccess(Void v) { idle.countDown(); }
        });
        // The boolean result is ignored, so a 20 second timeout lets setup continue rather than
        // fail.
        idle.await(20, TimeUnit.SECONDS);
        // The old instance was dropped in tearDown, so getInstance builds a new one, which init
        // then ties to the application context.
        im = IssueManager.getInstance();
        im.init(ctx);
        bm = BillingManager.getInstance();
        // Registered last, so events posted during setup itself are not recorded.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() throws Exception {
        // Nulling EventBus's own-typed static makes getDefault build a new bus, which drops every
        // subscriber of the previous test.
        dropSingletons(EventBus.class, IssueManager.class, BillingManager.class, IssueStore.class);
        StoreBilling.stop();
    }

    /** Drops each class's own-typed static fields, so that the next use makes them anew. */
    static void dropSingletons(Class<?>... classes) throws Exception {
        for (Class<?> c : classes) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                // Passing null as the target only works for static fields. An instance field of
                // the class's own type would make set throw.
                if (f.getType() == c) f.set(null, null);
            }
        }
    }

    /**
     * Subscribed for Object, so with the bus's supertype delivery every posted event is recorded,
     * in posting order.
     */
    public void onEvent(Object e) {
        events.add(e);
    }

    <T> List<T> posted(Class<T> type) {
        return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
    }

    /**
     * Builds files/local/<id>. The type is id / 200 by integer division, so 101 and 102 give 0 and
     * 201 gives 1. The title ends in the id, which filter() matches against. The same id used
     * twice shares one folder.
     */
    ProductInfo local(long id, String sku, boolean downloaded) throws Exception {
        File dir = new File(ctx.getFilesDir(), "local/" + id);
        dir.mkdirs();
        String xml = "<export id='" + id + "' type='" + id / 200 + "' title='Iron Life " + id + "' sku='" + sku + "' mib-id='1'/>";
        Files.write(new File(dir, "export.xml").toPath(), xml.getBytes());
        // An empty issue.xml is what makes the product count as downloaded.
        if (downloaded) {
            new File(dir, "issue.xml").createNewFile();
        }
        return new ProductInfo(dir);
    }

    /**
     * Up to 500 rounds of a 10 ms sleep and a main-looper drain, about five seconds. The final
     * assert fails the test if the condition never held.
     */
    static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 500 && !done.call(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.call());
    }

    /**
     * The Activity is only built, not created; billing needs nothing more from it here.
     */
    void started(int store) {
        bm.startBilling(Robolectric.buildActivity(Activity.class).get(), store);
    }

    @Test
    public void billingStartsWithTheStoreTheResourcesName() {
        // Setting up the activity starts billing with the store type from resources. Type 2 leaves
        // billing available, and a start with store 0 turns it off.
        Robolectric.buildActivity(WhiteLabelActivity.class).setup();
        assertEquals(2, BillingManager.getStoreType());
        assertTrue(bm.isBillingAvailable());
        started(0);
        assertFalse(bm.isBillingAvailable());
    }

    @Test
    public void detailsAreMappedBySkuRetriedOn2AndCodesTranslated() throws Exception {
        // Each pair is an input code and the result toStoreResult must give. For example, 1001
        // gives 6, and both 1 and 2 give -1.
        for (int[] c : new int[][] {{0, 1}, {3, 5}, {4, 2}, {5, 3}, {6, 4}, {1001, 6}, {1, -1}, {2, -1}}) {
            assertEquals(c[1], bm.toStoreResult(c[0]));
        }
        List<ProductInfo> products = asList(local(101, "a", false), local(102, "", false), local(201, "s", false));
        List<String> answers = new ArrayList<>();
        ProductDetailsListener l = (status, map) -> answers.add(status + " " + (map == null ? "-" : map.keySet()));
        // Queried before billing starts, so the listener is expected to get status 99 and no map.
        bm.queryProductDetails(products, l);
        started(2);
        // After started(2), the sku-less 102 is left out, so the answer is status 1 mapping 101
        // and 201.
        bm.queryProductDetails(products, l);
        // Status 2 makes the callback answer from its own detail list; only sku a is there, so
        // only 101 is mapped. Status 4 with the unknown sku x maps nothing and is passed on as 2,
        // as in the table above.
        new ProductDetailsCallback(bm, l, products, asList(new ProductDetails("a", 0))).onProductDetailsResult(2, null);
        new ProductDetailsCallback(bm, l, products, null).onProductDetailsResult(4, asList(new ProductDetails("x", 0)));
        assertEquals(asList("99 -", "1 [101, 201]", "1 [101]", "2 []"), answers);
    }

    @Test
    public void issuesWithoutStoreDetailsAreFlaggedUnavailable() throws Exception {
        ProductInfo sold = local(101, "a", false), unsold = local(102, "", false), news = local(102, "", false);
        im.issuesAdapter.addProducts(asList(sold, unsold));
        im.newsAdapter.addProduct(news);
        started(2);
        // Only the issues adapter's products are queried, yet the news adapter's separate object
        // for id 102 is expected to be flagged too.
        bm.queryProductDetails(im.issuesAdapter.getProducts(),
                new IssuesProductDetailsListener(new IssuesLoadedCallback(im), new Library(new JSONObject(), true), 0));
        assertFalse(sold.isUnavailable());
        assertTrue(unsold.isUnavailable() && news.isUnavailable());
    }

    @Test
    public void purchaseAnswersUnpaidUnlessATestBoughtIt() throws Exception {
        ProductInfo issue = local(101, "a", false), sub = local(201, "s.test", false);
        // Posted before billing starts, so the result 99 is expected.
        EventBus.getDefault().post(new PurchaseProductEvent(issue));
        started(2);
        // After started(2), the unbought sku a gives -1. Once markPurchased records s.test, buying
        // the subscription gives 1 and one library reload follows.
        EventBus.getDefault().post(new PurchaseProductEvent(issue));
        StoreBilling.markPurchased("s.test");
        EventBus.getDefault().post(new PurchaseProductEvent(sub));
        assertEquals(asList(99, -1, 1), posted(ProductPurchasedEvent.class).stream().map(e -> e.mResult).collect(Collectors.toList()));
        await(() -> posted(ServicePlusGetLibraryCompleteEvent.class).size() == 1);
    }

    @Test
    public void cellOffersTheOneActionItsStateAllows() throws Exception {
        // View state 2 under id 103 is what gives that cell the disabled "…" action.
        ctx.getSharedPreferences("AlvaVexStoreItemViewStates", 0).edit().putInt("103", 2).commit();
        ProductAdapter adapter = new ProductAdapter(ctx);
        ProductInfo buy = local(101, "a", false), gone = local(105, "e", false);
        gone.setUnavailable(true);
        // Positions 0 to 4 are ids 101 to 105. They are: not downloaded with a sku, not downloaded
        // without one, view state 2, downloaded, and flagged unavailable.
        adapter.addProducts(asList(buy, local(102, "", false), local(103, "", false), local(104, "", true), gone));
        GridView grid = new GridView(ctx);
        String[] texts = {"Buy", "Download", "…", "Read", "Unavailable"};
        for (int i = 0; i < texts.length; i++) {
            Button b = adapter.getView(i, null, grid).findViewById(R.id.product_action);
            // Appends the expected enabled flag to the text, e.g. "Buy" + true, so one comparison
            // checks both. Only positions 2 and 4 are disabled.
            assertEquals(texts[i] + (i != 2 && i != 4), b.getText() + "" + b.isEnabled());
            // Only Buy and Download are clicked, posting one PurchaseProductEvent and one
            // DownloadMIBEvent.
            if (i < 2) {
                b.performClick();
            }
        }
        // A long click on the downloaded 104 cell is what posts its DeleteIssueEvent.
        adapter.getView(3, null, grid).performLongClick();
        assertSame(buy, posted(PurchaseProductEvent.class).get(0).mProduct);
        assertEquals("102", posted(DownloadMIBEvent.class).get(0).mMIBId);
        assertEquals(104, posted(DeleteIssueEvent.class).get(0).mProduct.getId());
    }

    @Test
    public void deleteRemovesFilesStoreEntryAndListEntries() throws Exception {
        // fromStore is built from Service Plus issue JSON with id 102 and no product identifiers.
        // Its folder and issue.xml are made by hand at its own path.
        ProductInfo imported = local(101, "", true), fromStore = new ProductInfo(new ServicePlusIssue(new JSONObject("{id:102,productIdentifiers:{}}")));
        new File(fromStore.getPath()).mkdirs();
        new File(fromStore.getPath(), "issue.xml").createNewFile();
        IssueStore store = IssueStore.getInstance(ctx);
        ctx.getSharedPreferences("Badge New", 0).edit().putBoolean("102", true).commit();
        for (ProductInfo p : asList(imported, fromStore)) {
            im.issuesAdapter.addProduct(p);
            im.downloadedAdapter.addProduct(p);
            im.purchasedAdapter.addProduct(p);
            // Each issue is in every adapter and in the store before its DeleteIssueEvent is
            // posted.
            store.addIssue(p.getPath(), true);
            EventBus.getDefault().post(new DeleteIssueEvent(p));
        }
        // Deletion runs asynchronously; the checks below rely on both folders being gone first.
        await(() -> !new File(imported.getPath()).exists() && !new File(fromStore.getPath()).exists());
        // An imported issue leaves the lists; a store issue stays in the library
        assertNull(im.issuesAdapter.getProduct(101));
        assertNotNull(im.issuesAdapter.getProduct(102));
        assertEquals(0, im.downloadedAdapter.getCount() + im.purchasedAdapter.getCount());
        // After deletion only the store issue keeps a view state, 1. The imported one has none.
        assertEquals("{102=1}", ctx.getSharedPreferences("AlvaVexStoreItemViewStates", 0).getAll().toString());
        // A new store issue deleted is no longer new, and stays seen
        assertEquals("{102=false}", ctx.getSharedPreferences("Badge New", 0).getAll().toString());
        // Both rows remain in the issues table with unpacked summing to 0: deletion clears that
        // column but removes no row.
        Cursor c = store.getReadableDatabase().rawQuery("SELECT SUM(unpacked), COUNT(*) FROM issues", null);
        c.moveToFirst();
        assertEquals("0 2", c.getInt(0) + " " + c.getInt(1));
    }

    @Test
    public void filterUnreadCountAndGridColumns() throws Exception {
        im.issuesAdapter.addProducts(asList(local(101, "", false), local(102, "", false)));
        // Filtering runs asynchronously, hence the polling. "LIFE 102" must match only 102's
        // title, and an empty filter brings both back.
        im.filter("LIFE 102");
        await(() -> im.issuesAdapter.getCount() == 1 && im.issuesAdapter.getItem(0).getId() == 102);
        im.filter("");
        await(() -> im.issuesAdapter.getCount() == 2);

        // Two of the three badge entries are true, giving 2. Opening 101 through a LoadNewMIBEvent
        // leaves 1.
        ctx.getSharedPreferences("Badge New", 0).edit().putBoolean("101", true).putBoolean("102", true).putBoolean("103", false).commit();
        assertEquals(2, im.getUnreadCount());
        LoadNewMIBEvent open = new LoadNewMIBEvent();
        // The path is the Service Plus library path plus the id, the path under which the manager
        // knows the issue.
        open.mMIBPath = ServicePlusManager.INSTANCE.getLibraryPath() + "101";
        EventBus.getDefault().post(open);
        assertEquals(1, im.getUnreadCount());

        GridView grid = new GridView(ctx);
        // Starts at 5 columns. After a cell is made with this grid as parent, updateGridColumns
        // and a measure pass must set the count from library_grid_items.
        grid.setNumColumns(5);
        im.issuesAdapter.getView(0, null, grid);
        im.updateGridColumns();
        grid.measure(0, 0);
        assertEquals(ctx.getResources().getInteger(R.integer.library_grid_items), grid.getNumColumns());
    }
}
