/*
 * Stores a dotted version number of up to four parts, where parts not given to a constructor stay
 * null and the no-argument constructor sets all four to 0. The two toString forms differ in how
 * they treat those null parts.
 */
package com.motorola;

public class Version
{
    private final Integer mMajor;
    private final Integer mMinor;
    private final Integer mBuild;
    private final Integer mRevision;

    public Version() {
        mMajor = 0;
        mMinor = 0;
        mBuild = 0;
        mRevision = 0;
    }

    public Version(int major) {
        mMajor = major;
        mMinor = null;
        mBuild = null;
        mRevision = null;
    }

    public Version(int major, int minor) {
        mMajor = major;
        mMinor = minor;
        mBuild = null;
        mRevision = null;
    }

    public Version(int major, int minor, int build) {
        mMajor = major;
        mMinor = minor;
        mBuild = build;
        mRevision = null;
    }

    public Version(int major, int minor, int build, int revision) {
        mMajor = major;
        mMinor = minor;
        mBuild = build;
        mRevision = revision;
    }

    public Integer getMajor() {
        return mMajor;
    }

    public Integer getMinor() {
        return mMinor;
    }

    public Integer getBuild() {
        return mBuild;
    }

    public Integer getRevision() {
        return mRevision;
    }

    /**
     * Prints exactly the first fieldCount parts, capped at four: zero or less yields an empty
     * string, and a null part prints as "null", so new Version(1).toString(3) gives 1.null.null.
     */
    public String toString(int fieldCount) {
        StringBuilder sb = new StringBuilder();
        if (fieldCount >= 1) {
            sb.append(mMajor);
        }

        if (fieldCount >= 2) {
            sb.append(".");
            sb.append(mMinor);
        }

        if (fieldCount >= 3) {
            sb.append(".");
            sb.append(mBuild);
        }

        if (fieldCount >= 4) {
            sb.append(".");
            sb.append(mRevision);
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(mMajor);
        if (mMinor != null) {
            sb.append(".");
            sb.append(mMinor);
            if (mBuild != null) {
                sb.append(".");
                sb.append(mBuild);
                if (mRevision != null) {
                    sb.append(".");
                    sb.append(mRevision);
                }
            }
            return sb.toString();
        }
        return sb.toString();
    }
}
