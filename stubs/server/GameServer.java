/*
 * Stand-in for the game server (the real one can't be had): java stubs/server/GameServer.java <port>
 * Listens on 127.0.0.1, takes one client, prints each line the client sends, and sends each line typed on
 * standard input to the client as it is; the end of the input closes the connection.
 */
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class GameServer {

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args.length > 0 ? args[0] : "5000");
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + port);
            Socket client = server.accept();
            System.out.println("client connected");
            PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
            Thread typed = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                    for (String line; (line = in.readLine()) != null; )
                        out.println(line);
                    client.close();
                } catch (Exception e) {
                    System.out.println("input ended: " + e);
                }
            });
            typed.setDaemon(true);
            typed.start();
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; )
                    System.out.println("< " + line);
            } catch (Exception e) {
                // 入力の終わりで閉じた
            }
            System.out.println("connection closed");
        }
    }
}
