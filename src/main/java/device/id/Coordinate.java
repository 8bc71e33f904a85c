/*
 * Immutable point that keeps a latitude and a longitude in public final double fields.
 */
package device.id;

public final class Coordinate {
    public final double latitude;
    public final double longitude;

    public Coordinate(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
