/*
 * Holds one race's departure and arrival dates and cities, its sender count and its cargo text,
 * all fixed at construction.
 */
package su.quadarel.driver;

public class OneRaceItem {
    private String dateOut;
    private String dateIn;
    private String cityOut;
    private String cityIn;
    private int sendersCount;
    private String cargoWV;

    public OneRaceItem(String dateOut, String dateIn, String cityOut, String cityIn, int sendersCount, String cargoWV) {
        this.dateOut = dateOut;
        this.dateIn = dateIn;
        this.cityOut = cityOut;
        this.cityIn = cityIn;
        this.sendersCount = sendersCount;
        this.cargoWV = cargoWV;
    }

    public String getDateOut() {
        return dateOut;
    }

    public String getDateIn() {
        return dateIn;
    }

    public String getCityOut() {
        return cityOut;
    }

    /**
     * Removes every occurrence of ", Россия", so "A, Россия" becomes "A"; a null cityOut throws
     * NullPointerException.
     */
    public String getShortCityOut() {
        return cityOut.replace(", Россия", "");
    }

    public String getCityIn() {
        return cityIn;
    }

    /**
     * Applies the same stripping to the arrival city; text without the suffix is returned
     * unchanged.
     */
    public String getShortCityIn() {
        return cityIn.replace(", Россия", "");
    }

    public int getSendersCount() {
        return sendersCount;
    }

    public String getCargoWV() {
        return cargoWV;
    }
}
