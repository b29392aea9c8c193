/*
 * Maps a saved word to a row of the dict_word_book table through LiteOrm.
 */
package com.velnozo.dolphindict.business.dao.obj;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;
import com.litesuits.orm.db.enums.AssignType;

/**
 * A saved word. wordLow is the lowercase form; status is "pending_insert" or "pending_delete".
 */
@Table("dict_word_book")
public class DbDictWordBook {
    /**
     * LiteOrm assigns the id on insert, counting up.
     */
    @PrimaryKey(AssignType.AUTO_INCREMENT)
    @Column("_id")
    public long id;
    public String word;
    public String wordLow;
    public String status;
    public long createTime;
}
