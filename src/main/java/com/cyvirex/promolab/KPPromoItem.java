package com.cyvirex.promolab;

/**
 * One app to promote, as ItemList lists it. Only the fields the cross-promotion row uses are
 * kept; a field an entry does not use is null.
 */
public class KPPromoItem {

    private String titledialog;
    private String link;
    private String imglink;
    private String download_text;
    private String itemvalue;

    public KPPromoItem(String titledialog, String titlebanner, String link, String imglink, String bannerimglink,
                       String download_text, String descriptiondialog, String itemvalue, String type) {
        this.titledialog = titledialog;
        this.link = link;
        this.imglink = imglink;
        this.download_text = download_text;
        this.itemvalue = itemvalue;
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
