/*
 * Checks BitmapDownloaderTask.decodeBitmapFromUrl against a real HTTP server that serves one PNG
 * on the loopback address. The 8 by 6 image comes back with its size, while an unserved path and a
 * malformed URL both give null.
 */
package com.torletro.roma.templateRenderer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BitmapDownloaderTaskTest {

    @Test
    public void decodesABitmapServedOnThisMachine() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        final byte[] body = png.toByteArray();
        // Port 0 lets the OS pick a free port, which is read back through getAddress; paths
        // outside the /a.png context get the server's 404.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/a.png", exchange -> {
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        try {
            Bitmap bm = BitmapDownloaderTask.decodeBitmapFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/a.png");
            assertEquals(8, bm.getWidth());
            assertEquals(6, bm.getHeight());
            assertNull(BitmapDownloaderTask.decodeBitmapFromUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/none.png"));
            assertNull(BitmapDownloaderTask.decodeBitmapFromUrl("no address"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }
}
