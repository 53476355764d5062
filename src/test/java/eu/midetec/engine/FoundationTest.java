/*
 * Checks three engine building blocks under Robolectric: LKS92WGS84 conversion in both directions,
 * JSLocalizer key lookup and number formatting from a language file, and JSCacheManager writing
 * raw bytes. Both Android-backed tests first init the shared cache manager with the application's
 * assets and files folder, because the files they write land in that folder.
 */
package eu.midetec.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;

import eu.midetec.engine.cache.JSCacheManager;
import eu.midetec.engine.localization.JSLocalizer;
import eu.midetec.engine.utils.LKS92WGS84;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FoundationTest {
    @Test
    public void lks92ConvertsBothWays() {
        // the central meridian 24°E is x = 500000; Riga's cathedral lies near x 506300, y 312100
        double[] xy = LKS92WGS84.convertLatLonToXY(new double[]{57.0, 24.0});
        // Latitude 57 on the central meridian maps to exactly x = 500000, so only rounding is
        // tolerated; the windows below accept the Riga point from x 506050 to 506650 and y 311300
        // to 312100.
        assertEquals(500000, xy[0], 0.01);
        assertEquals(317400, xy[1], 200);
        double[] riga = LKS92WGS84.convertLatLonToXY(new double[]{56.9490, 24.1044});
        assertEquals(506350, riga[0], 300);
        assertEquals(311700, riga[1], 400);
        double[] back = LKS92WGS84.convertXYToLatLon(riga);
        // The round trip must return within 1e-7 degrees, about a centimetre, so the two
        // conversions have to be exact inverses of each other.
        assertEquals(56.9490, back[0], 1e-7);
        assertEquals(24.1044, back[1], 1e-7);
    }

    @Test
    public void localizerTranslatesNestedKeys() {
        Context context = RuntimeEnvironment.getApplication();
        JSCacheManager.sharedInstance().init(context.getAssets(), context.getFilesDir());
        JSCacheManager.sharedInstance().writeToFile("lv.json", "{\"menu\":\"Izvēlne\",\"open\":\"Atvērt |menu|\",\"decimalSeparator\":\",\"}");
        JSLocalizer localizer = JSLocalizer.sharedInstance();
        localizer.setCurrentLanguage(language("lv", "lv.json"));

        // The |menu| placeholder inside "open" is expected to be replaced by the translation of
        // "menu".
        assertEquals("Atvērt Izvēlne", JSLocalizer.L("open"));
        // The file's decimalSeparator turns the "3.50" that %.2f produces into "3,50".
        assertEquals("3,50", JSLocalizer.formatDecimal("%.2f", 3.5));
        // An unknown key comes back unchanged, unless a fallback is passed as the second argument.
        assertEquals("nothing", JSLocalizer.L("nothing"));
        assertEquals("Nekas", JSLocalizer.L("nothing", "Nekas"));
    }

    @Test
    public void cacheStoresDownloadedBytesAsTheyAre() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        JSCacheManager.sharedInstance().init(context.getAssets(), context.getFilesDir());
        // the start of a PNG file: not text in any charset
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0x0d, (byte) 0xff};
        assertTrue(JSCacheManager.sharedInstance().writeToFile("icons/speedcamera@2x.png", png));
        // The bytes are read back and compared one for one, so any conversion through text on the
        // way to disk fails here; the write also has to create the icons subfolder.
        assertArrayEquals(png, Files.readAllBytes(new File(context.getFilesDir(), "icons/speedcamera@2x.png").toPath()));
    }

    private static JSLocalizer.Language language(String shortName, String file) {
        JsonObject json = new JsonObject();
        json.addProperty(JSLocalizer.Language.KEY_SHORTNAME, shortName);
        json.addProperty(JSLocalizer.Language.KEY_FILEPATH, file);
        return new JSLocalizer.Language(json);
    }
}
