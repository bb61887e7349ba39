package tw.com.valnevel.webapi.ewhere;

/**
 * One place given by value in a share: PlaceShare22r1.share sends each field as
 * places[i][field].
 */
public class PlaceData {
    public String name;
    public String phone;
    public String address;
    public String description;
    public Double lat;
    public Double lng;
}
