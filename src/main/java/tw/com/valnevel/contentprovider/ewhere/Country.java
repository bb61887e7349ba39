/*
 * Registers the country table with a content provider's URI matcher and supplies the SQL that
 * creates the table and seeds it with fourteen rows. The constructor must run before getCreateSql,
 * since it assigns mSchema and sets the table's content string for the given authority.
 * getCreateSql returns the CREATE statement first, then one INSERT per country, each built on a
 * shared column-list prefix.
 */
package tw.com.valnevel.contentprovider.ewhere;

import android.content.UriMatcher;

import java.util.ArrayList;

import tw.com.valnevel.contentprovider.ewhere.schema.CountrySchema;
import tw.com.valnevel.util.database.TableBase;

public class Country
      extends TableBase<EWhereContentProvider, CountrySchema> {

  /**
   * UriMatcher.match returns this code for a URI whose path is exactly the table name under the
   * authority.
   */
  public final int CODE = 1000;


  /**
   * Only the bare table path is added, so a URI with an extra segment such as tableName/5 does not
   * match CODE.
   */
  public Country(final String authority, final UriMatcher sUriMatcher) {
    mSchema = CountrySchema.getInstance();
    mSchema.setContentString(mSchema.getTableName(), authority);
    sUriMatcher.addURI(authority, mSchema.getTableName(), CODE);
  }

  @Override
  public ArrayList<String> getCreateSql() {
    ArrayList<String> list = new ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    // The CREATE statement goes first so that, when the list is run in order, the table exists
    // before any INSERT.
    list.add(mSchema.getCreateSql());

    // The column order here fixes the order of every VALUES tuple below: id, sid, name, iso, lat,
    // lng, active, updated_at.
    final String part =
          "INSERT INTO " + mSchema.getTableName() + " (" +
                mSchema.ID.getName() + ", " +
                mSchema.SID.getName() + ", " +
                mSchema.NAME.getName() + "," +
                mSchema.ISO.getName() + ", " +
                mSchema.LAT.getName() + ","+
                mSchema.LNG.getName() +
                "," + mSchema.ACTIVE.getName() +
                "," + mSchema.UPDATED_AT.getName() + ") VALUES";

    // The builder is cleared before each row so rows do not pile up. Each row gives NULL for the
    // id, a numeric sid, the name, a two-letter ISO code, latitude, longitude, 'y' for active and
    // 0 for updated_at.
    sb.setLength(0);
    sb.append(part).append(" (NULL, 36, 'Australia', 'AU', -33.857761, 151.214981, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 76, 'Brazil', 'BR', -23.543320, -46.633049, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 156, 'China', 'CN', 31.238907, 121.499756, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 158, 'Taiwan', 'TW', 25.033855, 121.564087, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 344, 'Hong Kong', 'HK', 22.286215, 114.158424, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 356, 'India', 'IN', 28.612919, 77.229515, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 360, 'Indonesia', 'ID', -6.211537, 106.845169, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 392, 'Japan', 'JP', 35.658569, 139.745331, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 458, 'Malaysia', 'MY', 3.139003, 101.686852, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 554, 'New Zealand', 'NZ', -41.286461, 174.776230, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 608, 'Philippines', 'PH', 14.599512, 120.984222, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 682, 'Saudi Arabia', 'SA', 24.733227, 46.777039, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 702, 'Singapore', 'SG', 1.356840, 103.989006, 'y', 0);");
    list.add(sb.toString());

    sb.setLength(0);
    sb.append(part).append(" (NULL, 764, 'Thailand', 'TH', 13.669394, 100.608910, 'y', 0);");
    list.add(sb.toString());

    return list;
  }
}
