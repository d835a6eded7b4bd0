/*
 * Plain holder for one table1 row: its _id, a domain name tested against URL hosts, and the
 * package that should open matching URLs.
 */
package zalnonor;

public class DomainRule {
  private String domainName;
  private long id;
  private String packageName;

  public String getDomainName() {
    return this.domainName;
  }

  public long getId() {
    return this.id;
  }

  public String getPackageName() {
    return this.packageName;
  }

  public void setDomainName(String domainName) {
    this.domainName = domainName;
  }

  public void setId(long id) {
    this.id = id;
  }

  public void setPackageName(String packageName) {
    this.packageName = packageName;
  }
}
