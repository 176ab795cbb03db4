package com.jalvirix.entities;

import com.lidroid.xutils.db.annotation.Table;

/**
 * The advertisement entity under the name ADInfoDao uses; it is ADInfo2 and shares its table.
 */
@Table(name = "ADInfo2")
public class ADInfo extends ADInfo2 {
}
