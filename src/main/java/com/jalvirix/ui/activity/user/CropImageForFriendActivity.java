package com.jalvirix.ui.activity.user;

import com.jalvirix.db.CacheEntityDao;
import com.jalvirix.entities.FamilyMember;

/**
 * CropImageActivity for a family member's portrait: the member comes in the "family" extra and
 * the cropped file becomes that member's photo in the family cache.
 */
public class CropImageForFriendActivity extends CropImageActivity {

    @Override
    protected void onCropped(String path) {
        FamilyMember family = (FamilyMember) getIntent().getSerializableExtra("family");
        if (family != null) {
            FamilyMember cached = CacheEntityDao.findCacheEntity(this, "familyid=" + family.familyId, null, false);
            if (cached != null) {
                cached.headShotUrl = "file://" + path;
                CacheEntityDao.updateCacheEntity(this, cached, "headshoturl");
            }
        }
    }
}
