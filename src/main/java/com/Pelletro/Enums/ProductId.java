/*
 * Maps six product categories to consecutive byte codes 0x20 through 0x25, read through the public
 * code field.
 */
package com.Pelletro.Enums;

public enum ProductId {
    LegacyPortable((byte)0x20),
    LegacyMobile((byte)0x21),
    ExpandedPortfolioPortableDisplay((byte)0x22),
    ExpandedPortfolioPortableNonDisplay((byte)0x23),
    ExpandedPortfolioMobileDisplay((byte)0x24),
    ExtendedPortfolioMobileNonDisplay((byte)0x25);

    public byte code = 0x20;

    ProductId(byte code) {
        this.code = code;
    }
}
