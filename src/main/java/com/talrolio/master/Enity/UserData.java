/*
 * Read-only user profile holding id, name, telephone, VIP flag, VIP end time and creation time as
 * strings. It has no setters or constructor arguments, so the fields are only filled from outside
 * the class's own code. Its getters expose the name as getUserName and the id as getUserId.
 */
package com.talrolio.master.Enity;

import java.io.Serializable;

public class UserData implements Serializable {
    private String ID;
    private String Name;
    private String Telephone;
    private String IsVip;
    private String VipEndTimeStr;
    private String CreateTimeStr;

    @Override
    public String toString() {
        // The output starts with ", " after the brace and leaves out CreateTimeStr.
        return "UserData{" +
                ", UserId='" + ID + '\'' +
                ", Telephone='" + Telephone + '\'' +
                ", UserName='" + Name + '\'' +
                ", IsVip='" + IsVip + '\'' +
                ", VipEndTimeStr='" + VipEndTimeStr + '\'' +
                '}';
    }

    public String getUserName() {
        return Name;
    }

    public String getUserId() {
        return ID;
    }

    public String getIsVip() {
        return IsVip;
    }


    public String getTelephone() {
        return Telephone;
    }

    public String getVipEndTimeStr() {
        return VipEndTimeStr;
    }

    public String getCreateTimeStr() {
        return CreateTimeStr;
    }
}
