package com.garrevex.ovpn.models;

/**
 * The whole init answer of the provider API.
 */
public class InitInfo {
    private Country[] countries;
    private Plan[] plans;
    private VpnCredential vpnCredential;
    private Verify verify;
    private Setting setting;

    public Country[] getCountries() {
        return countries;
    }

    public void setCountries(Country[] countries) {
        this.countries = countries;
    }

    public void setPlans(Plan[] plans) {
        this.plans = plans;
    }

    public VpnCredential getVpnCredential() {
        return vpnCredential;
    }

    public void setVpnCredential(VpnCredential vpnCredential) {
        this.vpnCredential = vpnCredential;
    }

    public void setVerify(Verify verify) {
        this.verify = verify;
    }

    public Setting getSetting() {
        return setting;
    }

    public void setSetting(Setting setting) {
        this.setting = setting;
    }
}
