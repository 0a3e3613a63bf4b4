/*
 * Seeds four small files with fixed contents in the storage folder inherited from AppTest, starts
 * the app with startApp, draws the window's decor view into a PNG and walks the view tree to print
 * its texts. The last check needs the shortcut list to be shown with exactly nine children, so the
 * screenshot and the printed texts already exist when that check fails.
 */
package com.velvatra.filetransfer;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * Starts the app the way the launcher does (splash, then the main screen) with a few real files on
 * external storage, saves a screenshot to target/start-screen.png and prints the visible texts.
 * Run with: mvn test -Dtest=StartRunner
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner extends AppTest {

    @Test
    public void start() throws Exception {
        write(new File(storage, "DCIM/Camera/photo.jpg"), "jpg");
        write(new File(storage, "Music/song.mp3"), "mp3");
        write(new File(storage, "Documents/report.pdf"), "%PDF-1.4\n");
        write(new File(storage, "Download/notes.txt"), "downloaded\n");

        MainActivity main = startApp();
        View decor = main.getWindow().getDecorView();

        // Bitmap.createBitmap throws for a zero width or height, so the decor must already be laid
        // out when startApp returns.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File png = new File("target/start-screen.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartRunner: screenshot " + png.getAbsolutePath());
        printTexts(decor);

        RecyclerView tiles = main.findViewById(R.id.rv_shortcuts);
        assertTrue("no shortcut tiles shown", tiles.isShown() && tiles.getChildCount() == 9);
    }

    private static void printTexts(View view) {
        // Returning here skips the whole subtree, since no child of a hidden view is shown either.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("StartRunner: text: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
