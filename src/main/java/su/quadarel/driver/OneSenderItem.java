/*
 * Holds a sender's name plus from-city and to-city strings, set in the constructor and only read
 * afterwards through getters used by OneSenderAdapter.
 */
package su.quadarel.driver;

public class OneSenderItem {
    private String senderName;
    private String cityFrom;
    private String cityTo;

    public OneSenderItem(String senderName, String cityFrom, String cityTo) {
        this.senderName = senderName;
        this.cityFrom = cityFrom;
        this.cityTo = cityTo;
    }

    public String getSenderName() {
        return senderName;
    }

    public String getCityFrom() {
        return cityFrom;
    }

    public String getCityTo() {
        return cityTo;
    }
}
