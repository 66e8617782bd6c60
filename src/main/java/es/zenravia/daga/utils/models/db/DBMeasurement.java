package es.zenravia.daga.utils.models.db;

import com.raizlabs.android.dbflow.structure.BaseModel;

/**
 * One saved oximeter session of a user: its statistics as the JSON value sent to the server, and
 * whether it still waits to be sent. Table and columns: DBMeasurement_Table.
 */
public class DBMeasurement extends BaseModel {

    private long id;
    private String userToken;
    private long date;
    private String data;
    private boolean isPending;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getUserToken() {
        return userToken;
    }

    public void setUserToken(String userToken) {
        this.userToken = userToken;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public boolean isPending() {
        return isPending;
    }

    public void setPending(boolean pending) {
        isPending = pending;
    }
}
