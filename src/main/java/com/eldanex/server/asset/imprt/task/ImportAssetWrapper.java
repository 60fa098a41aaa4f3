/*
 * Pairs an incoming import item with the asset entity it maps to, plus an optional checked-out
 * entity. It reports whether the import should be attached as a check-in of that checked-out
 * asset; the check reads both entities at call time, so setters change its answer.
 */
package com.eldanex.server.asset.imprt.task;

import com.eldanex.asset.imprt.ImportAsset;
import com.eldanex.server.asset.entity.AssetEntity;

class ImportAssetWrapper
{
    private ImportAsset _importAsset;
    private AssetEntity _assetEntity;
    /**
     * Null until set, and a null value makes isAttachContentCheckin return false.
     */
    private AssetEntity _checkedOutAssetEntity;
    
    public ImportAssetWrapper(ImportAsset importAsset,
            AssetEntity assetEntity)
    {
        _importAsset = importAsset;
        _assetEntity = assetEntity;
    }
    
    public AssetEntity getAssetEntity()
    {
        return _assetEntity;
    }

    public void setAssetEntity(AssetEntity assetEntity)
    {
        this._assetEntity = assetEntity;
    }

    public ImportAsset getImportAsset()
    {
        return _importAsset;
    }

    public void setImportAsset(ImportAsset importAsset)
    {
        this._importAsset = importAsset;
    }

    public AssetEntity getCheckedOutAssetEntity()
    {
        return _checkedOutAssetEntity;
    }

    public void setCheckedOutAssetEntity(AssetEntity checkedOutAssetEntity)
    {
        _checkedOutAssetEntity = checkedOutAssetEntity;
    }
    
    /**
     * True only when a checked-out entity exists and its asset id equals the current entity's
     * asset id; in that case _assetEntity and its asset must be non-null.
     */
    public boolean isAttachContentCheckin()
    {
        return ((_checkedOutAssetEntity != null) 
                && (_checkedOutAssetEntity.getAsset().getAssetId().equals(_assetEntity.getAsset().getAssetId())));
    }
}
