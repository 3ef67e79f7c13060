/*
 * Example: reads a text ticket (UTF-8) from standard input and writes its ESC/POS bytes to
 * standard output. The one argument --cut ends the ticket with a paper cut.
 */
import com.torbetec.merchant.EscPos;

import java.nio.charset.StandardCharsets;

public class PrintTicket {
    public static void main(String[] args) throws Exception {
        String content = new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        boolean cut = args.length == 1 && args[0].equals("--cut");
        System.out.write(EscPos.ticket(content, cut));
        System.out.flush();
    }
}
