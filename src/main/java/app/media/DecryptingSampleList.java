/*
 * Presents a list of media samples in which each sample whose index has a key in the lookup is
 * returned wrapped with its per-sample encryption data, the shared cipher and that key. Samples
 * without a key are returned unchanged. The cipher is chosen once in the constructor from the
 * scheme name, and the list's size and order follow the underlying sample list.
 */
package app.media;

import app.sample.Sample;

import java.security.NoSuchAlgorithmException;
import java.util.AbstractList;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;

import app.util.KeyLookup;
import app.encryption.SampleEncryption;

public class DecryptingSampleList extends AbstractList<Sample> {
    Cipher cipher;
    KeyLookup<Integer, SecretKey> keys = new KeyLookup<>();
    List<SampleEncryption> sampleEncryptions;
    List<Sample> samples;
    private final String encryptionAlgo;

    public DecryptingSampleList(KeyLookup<Integer, SecretKey> keys, List<Sample> samples, List<SampleEncryption> sampleEncryptions, String encryptionAlgo) {
        this.sampleEncryptions = sampleEncryptions;
        this.keys = keys;
        this.encryptionAlgo = encryptionAlgo;
        this.samples = samples;

        // "cenc" selects AES counter mode and "cbc1" selects AES cipher block chaining, both
        // unpadded. Any other name, including null, throws RuntimeException, and provider failures
        // are wrapped in one too.
        try {
            if ("cenc".equals(encryptionAlgo)) {
                this.cipher = Cipher.getInstance("AES/CTR/NoPadding");
            } else if ("cbc1".equals(encryptionAlgo)) {
                this.cipher = Cipher.getInstance("AES/CBC/NoPadding");
            } else {
                throw new RuntimeException("Only cenc & cbc1 is supported as encryptionAlgo");
            }
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (NoSuchPaddingException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public Sample get(final int index) {
        Sample orig = samples.get(index);

        // sampleEncryptions is indexed in step with samples, so it needs an entry at every index
        // that has a key; each call builds a new wrapper.
        if (keys.get(index) != null) {
            SampleEncryption sampleEncryption = sampleEncryptions.get(index);

            return new DecryptingSample(orig, sampleEncryption, cipher, keys.get(index));
        } else {
            return orig;
        }

    }

    @Override
    public int size() {
        return samples.size();
    }

    private class DecryptingSample implements Sample {
        private final Sample sample;
        private final Cipher cipher;
        private final SampleEncryption encryption;
        private final SecretKey key;

        private DecryptingSample(Sample sample, SampleEncryption encryption, Cipher cipher, SecretKey key) {
            this.sample = sample;
            this.encryption = encryption;
            this.cipher = cipher;
            this.key = key;
        }

        @Override
        public long getSize() {
            return sample.getSize();
        }
    }
}
