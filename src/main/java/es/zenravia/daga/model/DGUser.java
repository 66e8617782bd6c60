package es.zenravia.daga.model;

import es.zenravia.daga.utils.Utils;

import java.util.ArrayList;

/**
 * A main user (logged in with nickName = e-mail) or one of its sub-users, with its settings,
 * alert contacts and assigned professional.
 */
public class DGUser {

    private int id;
    private String token;
    private String nickName;
    private String name;
    private String surname;
    private long birthDate;
    private int cms;
    private double kg;
    private boolean male;
    private ArrayList<DGUser> users = new ArrayList<>();
    private DGProfessional professional;
    private DGSettingList settingList = new DGSettingList();
    private ArrayList<DGContact> contacts = new ArrayList<>();

    /**
     * The thermometer and scale screens read these settings without a null check and no screen of
     * the app sets them, so a user starts with degrees Celsius, a fever alert from 38 °C with sound,
     * and kilograms.
     */
    public DGUser() {
        settingList.setSettingValue(null, 5, "config_thermometer_unit", "celsius");
        settingList.setSettingValue(null, 5, "config_thermometer_temp", "38");
        settingList.setSettingValue(null, 5, "config_thermometer_sound", "true");
        settingList.setSettingValue(null, 6, "config_scale_unit", "0");
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSurname() {
        return surname;
    }

    public void setSurname(String surname) {
        this.surname = surname;
    }

    /**
     * "Name Surname", leaving out a missing part.
     */
    public String getFullName() {
        String fullName = name != null ? name.trim() : "";
        if (surname != null && !surname.trim().isEmpty()) {
            fullName = fullName.isEmpty() ? surname.trim() : fullName + " " + surname.trim();
        }
        return fullName;
    }

    /**
     * Birth date in epoch milliseconds.
     */
    public long getBirthDate() {
        return birthDate;
    }

    /**
     * Takes the birth date in epoch milliseconds (the server's "birthday"), not an age.
     */
    public void setAge(long birthDateMillis) {
        this.birthDate = birthDateMillis;
    }

    /**
     * Whole years from the birth date to today.
     */
    public int getAgeYears() {
        return Utils.getAge(getBirthDate());
    }

    public int getCms() {
        return cms;
    }

    public void setCms(int cms) {
        this.cms = cms;
    }

    public double getKg() {
        return kg;
    }

    public void setKg(double kg) {
        this.kg = kg;
    }

    public boolean isMale() {
        return male;
    }

    public void setMale(boolean male) {
        this.male = male;
    }

    /**
     * The sub-users of a main user; empty for a sub-user.
     */
    public ArrayList<DGUser> getUsers() {
        return users;
    }

    public void setUsers(ArrayList<DGUser> users) {
        this.users = users;
    }

    public DGProfessional getProfessional() {
        return professional;
    }

    public void setProfessional(DGProfessional professional) {
        this.professional = professional;
    }

    public DGSettingList getSettingList() {
        return settingList;
    }

    public void setSettingList(DGSettingList settingList) {
        this.settingList = settingList;
    }

    public void addOrUpdateSettings(DGSettingList settings) {
        if (settings != null) {
            settingList.addOrUpdateSettings(settings.getSettings());
        }
    }

    /**
     * All alert contacts of the user, for every device.
     */
    public ArrayList<DGContact> getContacts() {
        return contacts;
    }

    /**
     * A copy of the contacts of one device; editing it leaves the user untouched.
     */
    public ArrayList<DGContact> getContactsForDevice(int device) {
        ArrayList<DGContact> copy = new ArrayList<>();
        for (DGContact contact : contacts) {
            if (contact.getDevice() == device) {
                copy.add(new DGContact(contact));
            }
        }
        return copy;
    }

    public void replaceContactsForDevice(ArrayList<DGContact> newContacts, int device) {
        ArrayList<DGContact> kept = new ArrayList<>();
        for (DGContact contact : contacts) {
            if (contact.getDevice() != device) {
                kept.add(contact);
            }
        }
        if (newContacts != null) {
            for (DGContact contact : newContacts) {
                DGContact copy = new DGContact(contact);
                copy.setDevice(device);
                kept.add(copy);
            }
        }
        contacts = kept;
    }

    public void addContacts(ArrayList<DGContact> newContacts) {
        if (newContacts != null) {
            contacts.addAll(newContacts);
        }
    }
}
