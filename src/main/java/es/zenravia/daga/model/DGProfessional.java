/*
 * Mutable bean for a professional: one getter/setter pair per field, plus three text views built
 * from those fields. getFullName joins name and surname, getSearchName reuses it, and
 * getDescription nests joins to build the address block. All three go through join, so a null or
 * blank field is dropped instead of leaving a stray separator.
 */
package es.zenravia.daga.model;

/**
 * Health professional that a user can be assigned to.
 */
public class DGProfessional {

    private int id;
    private String name;
    private String surname;
    private String account;
    private String phone;
    private String uuid;
    private String address1;
    private String address2;
    private String postalCode;
    private String city;
    private String province;
    private String country;

    public DGProfessional() {
    }

    /**
     * "Name Surname", leaving out missing parts; never null.
     */
    public String getFullName() {
        // For example, name " X " with a null surname gives "X", and both missing give "".
        return join(" ", name, surname);
    }

    /**
     * Text the selection dialog sorts and filters on; never null.
     */
    public String getSearchName() {
        return getFullName();
    }

    /**
     * Postal address, one part per line: address lines 1 and 2, "postal code city" and
     * "province, country". Missing parts are left out.
     */
    public String getDescription() {
        // The inner joins return "" when both of their parts are missing, and the outer join then
        // drops that line. For example, address1 "A", postalCode "P", a null city, a null province
        // and country "C" give "A\nP\nC".
        return join("\n", address1, address2, join(" ", postalCode, city), join(", ", province, country));
    }

    /**
     * Builds the result from the parts in order, so the output order follows the argument order.
     * With no usable parts it returns "", never null.
     */
    private static String join(String separator, String... parts) {
        StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            // Null parts and whitespace-only parts are skipped, and kept parts are trimmed, so
            // stray spaces in stored fields never reach the text.
            if (part != null && !part.trim().isEmpty()) {
                // The separator goes only between kept parts, never before the first one or after
                // the last one.
                if (sb.length() > 0) {
                    sb.append(separator);
                }
                sb.append(part.trim());
            }
        }
        return sb.toString();
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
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

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getProvince() {
        return province;
    }

    public void setProvince(String province) {
        this.province = province;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }
}
