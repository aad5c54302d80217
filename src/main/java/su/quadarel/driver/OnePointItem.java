/*
 * Holds the date and city strings of one point, set once in the constructor and read by
 * OnePointAdapter's rows.
 */
package su.quadarel.driver;

public class OnePointItem {
    private String datePoint;
    private String cityPoint;

    public OnePointItem(String datePoint, String cityPoint) {
        this.datePoint = datePoint;
        this.cityPoint = cityPoint;
    }

    public String getDatePoint() {
        return datePoint;
    }

    public String getCityPoint() {
        return cityPoint;
    }
}
