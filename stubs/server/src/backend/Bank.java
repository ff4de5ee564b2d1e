// Stand-in for the card payment's bank (the billing service behind the app's PHP backend): refuses unless a test sets it to paid.
package backend;

public class Bank {
    private boolean paid;

    /** Only tests call this: true makes the bank approve charges. */
    public synchronized void setPaid(boolean paid) {
        this.paid = paid;
    }

    /** Charges the card (number,MM,year,cvc,type,last4). Returns null when approved, else the refusal text. */
    synchronized String charge(String card, String total) {
        String[] c = card.split(",");
        if (c.length < 6 || c[0].replaceAll("\\D", "").length() < 12) {
            return "Kart bilgileri okunamadı. Lütfen kontrol edip tekrar deneyin.";
        }
        return paid ? null : "Ödemeniz bankanız tarafından onaylanmadı. Lütfen başka bir kart deneyin.";
    }

    /** The 3-D Secure page; its form and link lead to doneUrl. */
    String threeDPage(String doneUrl, String orderId, String total, String card) {
        String[] c = card.split(",");
        String last4 = c.length > 5 ? c[5] : "";
        return "<html><head><meta charset=\"utf-8\"></head><body style=\"font-family:sans-serif\">"
                + "<h3>3D Secure Doğrulama</h3><p>Kart: **** " + last4 + "</p><p>Tutar: " + total + " ₺</p>"
                + "<form method=\"get\" action=\"" + doneUrl + "\"><input type=\"hidden\" name=\"order\" value=\"" + orderId + "\">"
                + "<input type=\"submit\" value=\"Onayla\"></form>"
                + "<p><a id=\"done\" href=\"" + doneUrl + "?order=" + orderId + "\">Ödemeyi onayla</a></p></body></html>";
    }
}
