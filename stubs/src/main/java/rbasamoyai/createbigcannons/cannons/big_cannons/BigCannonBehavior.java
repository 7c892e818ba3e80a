// Stand-in for CBC's BigCannonBehavior: the block (shell or charge) loaded into one cannon cell; air when empty.
package rbasamoyai.createbigcannons.cannons.big_cannons;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

public class BigCannonBehavior {
    private final BlockPos pos;
    private StructureTemplate.StructureBlockInfo block;

    public BigCannonBehavior(BlockPos pos) {
        this.pos = pos;
        removeBlock();
    }

    public StructureTemplate.StructureBlockInfo block() {
        return block;
    }

    public void loadBlock(StructureTemplate.StructureBlockInfo info) {
        block = info;
    }

    public void removeBlock() {
        block = new StructureTemplate.StructureBlockInfo(pos, Blocks.AIR.defaultBlockState(), null);
    }

    public boolean isEmpty() {
        return block.state().isAir();
    }
}
