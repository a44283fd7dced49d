// Stand-in for the track upload server: a small HTTP server that stores each PUT body under its
// name in a folder and answers 201. Start: java -cp target/classes uploadserver.UploadServer PORT FOLDER
package uploadserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadServer {

    public static HttpServer start(int port, File folder) throws IOException {
        folder.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String name = new File(exchange.getRequestURI().getPath()).getName();
            int code = 201;
            if (!"PUT".equals(exchange.getRequestMethod()))
                code = 405;
            else if (name.isEmpty())
                code = 400;
            else
                try (InputStream body = exchange.getRequestBody()) {
                    Files.copy(body, new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Upload server on http://127.0.0.1:" + args[0] + "/ storing into " + args[1]);
    }
}
