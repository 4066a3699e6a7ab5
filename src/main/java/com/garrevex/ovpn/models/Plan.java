package com.garrevex.ovpn.models;

public class Plan {
    private int plan_id;
    private String title;
    private String description;
    private String price;
    private String registerable;
    private String duration;
    private String create_date;

    public void setPlan_id(int plan_id) {
        this.plan_id = plan_id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setRegisterable(String registerable) {
        this.registerable = registerable;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }
}
