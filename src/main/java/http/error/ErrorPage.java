/*
 * Holds the title and message of an error response and renders them as a self-contained HTML5 page
 * with inline CSS. The title appears twice, once in the head title and once in the h1 heading. The
 * message is inserted inside the content div exactly as given, so any markup in it is rendered as
 * HTML. Both fields start as empty strings. A null set through a setter is printed as the text
 * null by string concatenation.
 */
package http.error;

public class ErrorPage {
    private String title = "";
    private String message = "";

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        // The stylesheet sits inside HTML comment markers within the style element. The main block
        // is centred with margins and kept between 700 and 960 pixels wide. Neither title nor
        // message is escaped before insertion.
        return "<!DOCTYPE html>\n" +
                "<html lang=\"en\">\n" +
                " <head>\n" +
                " <title>\n" + getTitle() + " </title>\n" +
                " <meta http-equiv=\"Content-Type\" content=\"text/html; charset=UTF-8\" />\n" +
                " <style type=\"text/css\">\n <!-- " +
                "* {margin: 0;padding: 0;} " +
                "body { " +
                "font-family: \"Trebuchet MS\", Verdana, Arial, Helvetica, sans-serif;\tfont-size: 14px; color:#000000; text-align: center; background-repeat: repeat-x; } " +
                "body div { text-align: left; margin-left: auto; margin-right: auto; } " +
                "a { color:#2D498C; text-decoration: none; } a:hover { color: #FF6600; } " +
                "p { padding: 5px; font-size: 14px; padding-right: 20px; padding-left: 20px;" +
                "\ttext-align: justify; } h1 { padding-bottom: 5px; margin-bottom: 15px; margin-top: 15px; color: #FF3300; font-size: 28px; font-weight: bolder; border-bottom: #E2E2E2 solid 1px; } " +
                "h2 { margin: 5px; color: #5585B0; } " +
                "#main { max-width: 960px; min-width: 700px; padding: 15px; border-bottom: #E2E2E2 solid 1px; } " +
                "table { margin-top: 30px; margin-bottom: 30px; width: 100%; } " +
                "table td, table th { padding: 4px; border-bottom: 1px solid #EAEAEA; } " +
                "table th { font-weight: bold; } " +
                "footer { text-align: left; clear: both; font-size: 10px; color: #999; } " +
                "-->\n </style>\n" +
                " </head>\n" +
                " <body>\n" +
                "    <div id=\"main\">\n" +
                "        <h1>" + getTitle() + "</h1>\n" +
                "        <div class=\"content\">\n" +
                getMessage() +
                "        </div>\n" +
                "        <footer>Android HTTP Server</footer>\n" +
                "    </div>\n" +
                " </body>\n" +
                "</html>";
    }

}
