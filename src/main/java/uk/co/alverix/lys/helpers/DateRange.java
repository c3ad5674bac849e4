/*
 * Mutable pair of start and end dates. The no-argument constructor leaves both null until they are
 * set.
 */
package uk.co.alverix.lys.helpers;

import java.util.Date;

public class DateRange {
  private Date start;
  private Date end;

  public DateRange() {
    super();
  }

  public DateRange(Date start, Date end) {
    this.start = start;
    this.end = end;
  }

  public Date getStart() {
    return start;
  }

  public void setStart(Date start) {
    this.start = start;
  }

  public Date getEnd() {
    return end;
  }

  public void setEnd(Date end) {
    this.end = end;
  }
}
