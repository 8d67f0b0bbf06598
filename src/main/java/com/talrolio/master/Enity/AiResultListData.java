/*
 * Serializable result list with an error message, a status code and a list of records, read and
 * written through plain getters and setters. Each nested Data record carries an id, a result text,
 * a creation time string and a type name.
 */
package com.talrolio.master.Enity;

import java.io.Serializable;
import java.util.List;

public class AiResultListData implements Serializable {
    private String ErrorMessage;
    private int Status;
    /**
     * The element type here is the nested Data class, not the field of the same name. Java tells
     * the two apart because one is a type and the other a field.
     */
    private List<Data> Data;

    @Override
    public String toString() {
        return "AiResultListData{" +
                "ErrorMessage='" + ErrorMessage + '\'' +
                ", Status=" + Status +
                ", Data=" + Data +
                '}';
    }

    public String getErrorMessage() {
        return ErrorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        ErrorMessage = errorMessage;
    }

    public int getStatus() {
        return Status;
    }

    public void setStatus(int status) {
        Status = status;
    }

    public List<Data> getData() {
        return Data;
    }

    public void setData(List<Data> data) {
        Data = data;
    }

    public static class Data implements Serializable {
        private String ID;
        private String Result;
        private String CreateTimeStr;
        private String TypeName;

        @Override
        public String toString() {
            // The record's text form shows result, time and type only; the ID is not printed.
            return "Data{" +
                    "Result='" + Result + '\'' +
                    ", CreateTimeStr='" + CreateTimeStr + '\'' +
                    ", TypeName='" + TypeName + '\'' +
                    '}';
        }

        public String getID() {
            return ID;
        }

        public void setID(String ID) {
            this.ID = ID;
        }

        public String getResult() {
            return Result;
        }

        public void setResult(String result) {
            Result = result;
        }

        public String getCreateTimeStr() {
            return CreateTimeStr;
        }

        public void setCreateTimeStr(String createTimeStr) {
            CreateTimeStr = createTimeStr;
        }

        public String getTypeName() {
            return TypeName;
        }

        public void setTypeName(String TypeName) {
            this.TypeName = TypeName;
        }
    }
}
