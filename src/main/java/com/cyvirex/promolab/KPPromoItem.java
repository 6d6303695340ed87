package com.cyvirex.promolab;

/**
 * One app to promote, as ItemList lists it. Fields an entry does not use are null.
 */
public class KPPromoItem {

    private String titledialog;
    private String titlebanner;
    private String link;
    private String imglink;
    private String bannerimglink;
    private String download_text;
    private String descriptiondialog;
    private String itemvalue;
    private String type;

    public KPPromoItem(String titledialog, String titlebanner, String link, String imglink, String bannerimglink,
                       String download_text, String descriptiondialog, String itemvalue, String type) {
        this.titledialog = titledialog;
        this.titlebanner = titlebanner;
        this.link = link;
        this.imglink = imglink;
        this.bannerimglink = bannerimglink;
        this.download_text = download_text;
        this.descriptiondialog = descriptiondialog;
        this.itemvalue = itemvalue;
        this.type = type;
    }

    public String getTitledialog() {
        return titledialog;
    }

    public String getLink() {
        return link;
    }

    public String getImglink() {
        return imglink;
    }

    public String getDownload_text() {
        return download_text;
    }

    public String getItemvalue() {
        return itemvalue;
    }
}
