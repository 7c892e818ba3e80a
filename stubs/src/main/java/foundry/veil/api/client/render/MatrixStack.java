// Stand-in for Veil's MatrixStack: the pose stack handed to render-stage listeners; nothing is drawn with it here.
package foundry.veil.api.client.render;

public interface MatrixStack {
}
