/*
 * Plain holder for four nullable strings, set and read only through its getters and setters, with
 * no checks on the values. toString puts all four into one bracketed line.
 */
package in.alnovio.nextdayflight.Utils;

public class ResponseJsonReader {
    private String creator_address;

    private String created_by;

    private String fb_profile;

    private String PersonPhone;

    public String getCreator_address() {
        return creator_address;
    }

    public void setCreator_address(String creator_address) {
        this.creator_address = creator_address;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public String getFb_profile() {
        return fb_profile;
    }

    public void setFb_profile(String fb_profile) {
        this.fb_profile = fb_profile;
    }

    public String getPersonPhone() {
        return PersonPhone;
    }

    public void setPersonPhone(String PersonPhone) {
        this.PersonPhone = PersonPhone;
    }

    @Override
    public String toString() {
        // String concatenation turns unset fields into the text "null", so an empty object prints
        // each field as null.
        return "ClassPojo [creator_address = " + creator_address + ", created_by = " + created_by + ", fb_profile = " + fb_profile + ", PersonPhone = " + PersonPhone + "]";
    }
}
