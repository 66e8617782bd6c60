/*
 * Plain holder for one alert contact. DGUser keeps a list of these and filters, copies and
 * replaces them by the device field.
 */
package es.zenravia.daga.model;

/**
 * Alert contact (name and e-mail) of one user for one device: 1 tensiometer, 2 bracelet.
 */
public class DGContact {

    private String name;
    private String email;
    private String token;
    private int device;

    public DGContact() {
    }

    public DGContact(String name, String email, String token, int deviceId) {
        this.name = name;
        this.email = email;
        this.token = token;
        this.device = deviceId;
    }

    /**
     * Copies all four fields, token included. DGUser copies through this so the lists it hands out
     * or takes in share no instances with its own list.
     */
    public DGContact(DGContact other) {
        this(other.name, other.email, other.token, other.device);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public int getDevice() {
        return device;
    }

    public void setDevice(int device) {
        this.device = device;
    }
}
