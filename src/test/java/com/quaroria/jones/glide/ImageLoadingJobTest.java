/*
 * Starts the app against local services and waits for a card's thumbnail to be drawn. It samples
 * the same relative point in the served PNG and in the thumbnail drawn into a bitmap, advancing
 * time until the cross-fade settles and the two colours agree within a small tolerance. The
 * fetcher is also called directly: it must hand back the file's bytes for an image that exists,
 * and throw an IOException mentioning 404 for one that does not, with cleanup always run.
 */
package com.quaroria.jones.glide;

import static com.quaroria.jones.collectionview.CollectionScreenDriver.advance;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.await;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.awaitCard;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.launcher;
import static com.quaroria.jones.collectionview.CollectionScreenDriver.start;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.widget.ImageView;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.model.GlideUrl;
import com.quaroria.jones.LocalServicesRule;
import com.quaroria.jones.R;
import com.quaroria.jones.collectionview.CollectionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

/** J35: card thumbnails loaded from the server through the app's Glide module and its OkHttp fetcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ImageLoadingJobTest {

    /**
     * A path relative to the working directory, pointing at the images the local server serves.
     */
    private static final File IMAGES = new File("stubs/server/content/images");

    @Rule
    public final LocalServicesRule _services = new LocalServicesRule();

    @Test
    public void cardThumbnailShowsTheServersImage() throws Exception {
        CollectionActivity activity = start(launcher()).get();
        ImageView thumbnail = awaitCard(activity.getWindow().getDecorView(), "An HTML article").findViewById(R.id.card_thumbnail);

        // Its left border, once the cross-fade is over, in the colour of the served image's border.
        byte[] png = Files.readAllBytes(new File(IMAGES, "html1.png").toPath());
        Bitmap served = BitmapFactory.decodeByteArray(png, 0, png.length);
        // The sample point is 1/50 of the width in and halfway down; for a 500 px wide image that
        // is x = 10.
        int border = served.getPixel(served.getWidth() / 50, served.getHeight() / 2);
        await(() -> thumbnail.getDrawable() != null && thumbnail.getWidth() > 0);
        // Advances up to 100 × 100 ms, which is 10 s, stopping as soon as the drawn pixel matches.
        for (int i = 0; i < 100 && !close(pixel(thumbnail), border); i++) {
            advance(100);
        }
        // The message shows both colours in hex when they do not match.
        assertTrue(Integer.toHexString(pixel(thumbnail)) + " is not " + Integer.toHexString(border), close(pixel(thumbnail), border));
    }

    @Test
    public void fetcherHandsOnTheServedBytesAndRefusesAnErrorStatus() throws Exception {
        // Uses the fetcher alone, without Glide, so the test sees exactly the bytes it returns.
        DpsOkHttpFetcher found = new DpsOkHttpFetcher(new GlideUrl(_services.get().getBaseUrl() + "/images/logo.png"));
        try (InputStream in = found.loadData(Priority.NORMAL)) {
            assertArrayEquals(Files.readAllBytes(new File(IMAGES, "logo.png").toPath()), in.readAllBytes());
        } finally {
            found.cleanup();
        }

        DpsOkHttpFetcher missing = new DpsOkHttpFetcher(new GlideUrl(_services.get().getBaseUrl() + "/images/none.png"));
        try {
            // loadData must throw rather than return the body of the error response.
            missing.loadData(Priority.NORMAL);
            fail("A 404 was taken as an image");
        } catch (IOException expected) {
            // The check is only that the status code appears in the message.
            assertTrue(expected.getMessage().contains("404"));
        } finally {
            missing.cleanup();
        }
    }

    /** The same colour but for the rounding of scaling. */
    private static boolean close(int color, int other) {
        // Compares each of the four 8-bit channels (shifts 0, 8, 16 and 24); masking with 0xff
        // keeps the sign of the arithmetic shift out of the alpha byte.
        for (int shift = 0; shift < 32; shift += 8) {
            // A difference of more than 4 in any channel counts as a different colour.
            if (Math.abs(((color >> shift) & 0xff) - ((other >> shift) & 0xff)) > 4) {
                return false;
            }
        }
        return true;
    }

    private static int pixel(ImageView view) {
        // Draws the view at its laid-out size, so that scaling and the cross-fade state are
        // captured, and then samples the same relative point as in the served image.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap.getPixel(view.getWidth() / 50, view.getHeight() / 2);
    }
}
